package com.app.radio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.DialogFragment

/**
 * Shows the page at the "url" argument in a full-size dialog.
 */
class PrivacyPolicyFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val webView = WebView(requireContext())
        // Links open inside the dialog instead of a browser.
        webView.webViewClient = WebViewClient()
        // requireArguments and !! throw when the bundle or its "url" entry is missing.
        webView.loadUrl(requireArguments().getString("url")!!)
        return webView
    }

    override fun onResume() {
        super.onResume()
        // Done once the dialog is showing, so the window fills the screen instead of wrapping the
        // web view.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }
}
