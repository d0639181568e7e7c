/*
 * Shows the privacy policy: the back icon pops the navigation back stack, the title is set from a
 * string resource, and a WebView loads a fixed online document.
 */
package com.solvirel.kiwivpnfree.ui.pr

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.solvirel.kiwivpnfree.R

class PrivacyFragment : Fragment(R.layout.fragment_privacy) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener { findNavController().popBackStack() }
        requireView().findViewById<TextView>(R.id.title).setText(R.string.privacy)
        // With a WebViewClient attached, links followed inside the document open in this WebView
        // instead of an external browser.
        requireView().findViewById<WebView>(R.id.webView).webViewClient = WebViewClient()
        requireView().findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        requireView().findViewById<WebView>(R.id.webView).loadUrl("https://docs.google.com/document/d/1uKK4BQtFrbsGfOAUWNNuYm9CVTU8IJCy-GRZl0vClQ0/edit?usp=sharing")
    }


}
