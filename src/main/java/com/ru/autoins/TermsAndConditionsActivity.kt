/*
 * Shows the bundled user agreement page in a WebView and lets the user accept or decline it.
 * Accepting stores a true flag in the shared preferences and returns RESULT_OK before closing.
 * Declining or pressing back closes without setting a result, so the caller receives the default
 * RESULT_CANCELED.
 */
package com.ru.autoins

import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.ru.autoins.utility.AppPreferences

class TermsAndConditionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_and_conditions)

        val webSettings = findViewById<WebView>(R.id.webView).settings
        webSettings.builtInZoomControls = true
        webSettings.javaScriptEnabled = true
        // Fixes text scaling at 100 percent so the agreement ignores the system font size setting.
        webSettings.textZoom = 100

        findViewById<WebView>(R.id.webView).webViewClient = object: WebViewClient() {
            // Links in the agreement are not followed
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return true;
            }
        }

        findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/user_agreement.html")

        findViewById<Button>(R.id.declineButton).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.acceptButton).setOnClickListener {
            // The core-ktx edit block uses apply by default, so the flag is written
            // asynchronously.
            AppPreferences.store.edit {
                putBoolean("didAcceptTermsKey", true)
            }
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
