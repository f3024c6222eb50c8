/*
 * Builds an error string naming the given JS call's method as not supported.
 */
package com.app.hero.ui.page.live.utils

internal class UnsupportedMethodMessage(
    private val call: JsCallBridge.JsCall
) : Function0<String> {
    override fun invoke(): String {
        return "not supported method: ${call.method}"
    }
}
