/*
 * A WebView set up for the AIQA game with JavaScript, DOM storage and file access on. One
 * callback, replaced by each setOnPageFinished call, runs after every page load, and load and
 * loadPage both just load a url.
 */
package com.app.hero.ui.page.live.utils

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The AIQA game's page: loads urls, tells when a page finished and hands replies to the page's callJsHandler. */
@SuppressLint("SetJavaScriptEnabled")
class AIQAWebView(context: Context) : WebView(context) {
    private var onPageFinished: (() -> Unit)? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                onPageFinished?.invoke()
            }
        }
    }

    fun setOnPageFinished(block: () -> Unit) {
        onPageFinished = block
    }

    fun load(url: String) = loadPage(url)

    fun loadPage(url: String) = loadUrl(url)

    suspend fun callJsHandler(message: String) = withContext(Dispatchers.Main) {
        // JSONObject.quote escapes the message into a JS string literal, and the window check
        // skips the call when the page defines no handler.
        evaluateJavascript("window.callJsHandler && callJsHandler(${JSONObject.quote(message)})", null)
    }

    fun dispose() {
        removeJavascriptInterface("AndroidInterface")
        removeJavascriptInterface("AndroidErrorInterface")
        destroy()
    }
}
