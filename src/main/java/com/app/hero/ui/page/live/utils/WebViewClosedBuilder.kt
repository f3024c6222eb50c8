/*
 * Singleton that only sets the method key to infoAppWebViewWillClose.
 */
package com.app.hero.ui.page.live.utils

internal object WebViewClosedBuilder : (MutableMap<String, Any>) -> Unit {
    override fun invoke(message: MutableMap<String, Any>) {
        message["method"] = "infoAppWebViewWillClose"
    }
}
