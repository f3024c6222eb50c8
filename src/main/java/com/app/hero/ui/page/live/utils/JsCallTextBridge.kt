package com.app.hero.ui.page.live.utils

import android.webkit.JavascriptInterface

/** JS→Java bridge for plain text the page reports (errors, "reloadOrg"); called on a WebView thread. */
internal class JsCallTextBridge(private val onText: (String) -> Unit) {
    @JavascriptInterface
    fun handleJSCall(body: String?) {
        body?.let(onText)
    }
}
