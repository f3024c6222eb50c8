/*
 * Shows one url in a WebView that fills the dialog; the url loads only when the dialog is shown,
 * and a finished page sets loaded, which onClose reports when the user cancels.
 */
package com.app.hero.ui.webview

import android.app.Dialog
import android.content.Context
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** A web page in a dialog; onClose(loaded) tells when the user closes it or the page fails. */
class WebViewDialog(context: Context, private val url: String, private val onClose: (Boolean) -> Unit) : Dialog(context) {
    private var loaded = false
    private val webView = WebView(context).apply {
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                loaded = true
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failure of the main frame calls onClose, always with false; a failing
                // image or script on the page is ignored.
                if (request.isForMainFrame) onClose(false)
            }
        }
    }

    init {
        setContentView(webView)
        setOnCancelListener { onClose(loaded) }
    }

    override fun show() {
        super.show()
        // Loading waits for show, so a dialog that is built but never shown fetches nothing.
        webView.loadUrl(url)
    }

    fun close() {
        dismiss()
        webView.destroy()
    }
}
