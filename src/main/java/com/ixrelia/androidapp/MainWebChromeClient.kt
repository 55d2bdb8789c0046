/*
 * Serves new-window requests without showing a window: WebView gets a hidden WebView, and every
 * address that view is sent to is passed on to the activity instead.
 */
package com.ixrelia.androidapp

import android.net.Uri
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class MainWebChromeClient(private val activity: MainActivity) : WebChromeClient() {

    /**
     * A new window (window.open, target=_blank) gets a throwaway WebView; the first address it is
     * sent to opens in the main WebView when http(s), else in another app.
     */
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        val target = WebView(activity)
        target.webViewClient = object : WebViewClient() {
            // When openExternalScheme returns false the address goes to the main WebView with no
            // extra headers; returning true keeps the hidden view from ever loading anything.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!activity.openExternalScheme(Uri.parse(url))) activity.loadUrl(url, emptyMap())
                return true
            }
        }
        (resultMsg.obj as WebView.WebViewTransport).webView = target
        resultMsg.sendToTarget()
        return true
    }
}
