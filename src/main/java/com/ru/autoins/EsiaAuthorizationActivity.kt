/*
 * Signs the user in through ESIA. onCreate sets up a WebView whose client checks each navigation
 * for a code query parameter, then loadSignInPage asks ApiService for the sign-in link and loads
 * it, offering retry or close when no link comes. A redirect that carries the code goes to onCode,
 * which stores the code in AuthRepository and fetches the user. On success the user id is saved
 * and SetupPinActivity opens, and its result decides whether this screen ends with
 * RESULT_SIGNED_IN.
 */
package com.ru.autoins

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.ru.autoins.api.ApiService
import com.ru.autoins.helpers.UniversalHelper
import com.ru.autoins.pin.SetupPinActivity
import com.ru.autoins.repository.AuthRepository
import com.ru.autoins.repository.UserRepository
import com.ru.autoins.utility.AppPreferences
import com.ru.autoins.utility.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Sign-in through ESIA: the sign-in page opens in a WebView, and the redirect that carries the
 * code ends it. The code gets the user from the server; the user then sets up a PIN and the screen
 * ends with RESULT_SIGNED_IN, so that MainActivity asks for that PIN.
 */
class EsiaAuthorizationActivity : BaseActivity() {

    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_esia_authorization)
        webView = findViewById(R.id.webView)
        progress = findViewById(R.id.progress)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A URL with no code parameter loads in the WebView as usual (false); a URL with
                // one is not loaded (true), and its code goes to onCode.
                val code = request?.url?.getQueryParameter("code") ?: return false
                onCode(code)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Hides the spinner after every page, including the sign-in page that
                // loadSignInPage showed it for.
                progress.visibility = View.GONE
            }
        }
        loadSignInPage()
    }

    private fun loadSignInPage() {
        progress.visibility = View.VISIBLE
        GlobalScope.launch(Dispatchers.Main) {
            // A non-success result, a null link and a thrown error all end as null, which leads to
            // the dialog below.
            val link = try {
                (ApiService.getEsiaLink() as? Result.Success)?.data?.link
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (link == null) {
                progress.visibility = View.GONE
                // The retry button calls this method again, which shows the spinner anew; the
                // close button finishes the screen with no result.
                UniversalHelper.showAlertDialog(
                    this@EsiaAuthorizationActivity,
                    getString(R.string.retry),
                    getString(R.string.close),
                    message = getString(R.string.esia_link_failed),
                    negativeClick = { finish() }
                ) { loadSignInPage() }
            } else {
                webView.loadUrl(link)
            }
        }
    }

    private fun onCode(code: String) {
        progress.visibility = View.VISIBLE
        // Stored before the fetch; if the user is refused, AuthRepository is reset below.
        AuthRepository.setUserCode(code)
        GlobalScope.launch(Dispatchers.Main) {
            // The fetch gives a triple whose first item is the user and whose third is an error
            // message; a thrown error becomes the same shape, with no user and the
            // server-unavailable text.
            val (user, _, message) = try {
                UserRepository.fetchUserDataAsync()
            } catch (e: Exception) {
                e.printStackTrace()
                Triple(null, null, getString(R.string.server_unavailable))
            }
            progress.visibility = View.GONE
            if (user == null) {
                // A refused sign-in keeps nothing of it.
                AuthRepository.reset()
                UniversalHelper.showAlertDialog(this@EsiaAuthorizationActivity, message = message ?: getString(R.string.server_unavailable)) { finish() }
                return@launch
            }
            // Saved before the PIN setup, so this user stays current even if the PIN setup is then
            // left.
            AppPreferences.setCurrentUserId(user.userId)
            startActivityForResult(Intent(this@EsiaAuthorizationActivity, SetupPinActivity::class.java), REQUEST_SETUP_PIN)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SETUP_PIN) {
            // Any other result, such as backing out of the PIN setup, still finishes, but without
            // RESULT_SIGNED_IN, so the caller gets RESULT_CANCELED.
            if (resultCode == RESULT_OK) setResult(RESULT_SIGNED_IN)
            finish()
        }
    }

    companion object {
        private const val REQUEST_SETUP_PIN = 2100
        /** MainActivity restarts the sign-in on this result, which now asks for the new PIN. */
        const val RESULT_SIGNED_IN = 2001
    }
}
