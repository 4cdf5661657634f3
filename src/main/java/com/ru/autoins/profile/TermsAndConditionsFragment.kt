/*
 * Shows the user agreement inside a host activity: onCreateView inflates the layout, then
 * onViewCreated sets the toolbar title, hands the toolbar to the host and loads the agreement page
 * bundled in the app's assets into the WebView.
 */
package com.ru.autoins.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.ru.autoins.BaseActivity
import com.ru.autoins.R

/**
 * The user agreement, the same page that TermsAndConditionsActivity shows, opened from help.
 */
class TermsAndConditionsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_terms_and_conditions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.toolbarLayout).findViewById<TextView>(R.id.toolbarText).text =
            getString(R.string.terms_and_conditions_title)
        (activity as BaseActivity).attachToolbar(view.findViewById<View>(R.id.toolbarLayout).findViewById<Toolbar>(R.id.toolbar))
        view.findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/user_agreement.html")
    }
}
