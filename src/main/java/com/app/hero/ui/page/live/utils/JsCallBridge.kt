/*
 * Takes request bodies from page JavaScript, unpacks them with JsCallCodec, parses the resulting
 * JSON into a JsCall with Gson and hands it to the callback given at construction. Nothing is
 * returned to the page: a null body, a null unpack result or a null parse result ends the call
 * quietly.
 */
package com.app.hero.ui.page.live.utils

import android.webkit.JavascriptInterface
import com.app.hero.model.GsonHolder
import diagnostics.LogHub
import logging.AppLog

/** JS→Java 桥：解码 H5 请求体并解析为 [JsCall] 后回调 [onJsCall]。 */
internal class JsCallBridge(private val onJsCall: (JsCall) -> Unit) {

    /** H5 调用参数。 */
    data class JsCall(
        val method: InformAppType? = null,
        val userId: String? = null,
        val opUserId: String? = null,
        val requestUserId: String? = null,
        val leaveUserId: String? = null,
        val url: String? = null,
        val data: String? = null,
        val isEncrypt: Boolean = false,
        val needCallBack: Boolean = false,
        val userIds: String? = null,
        val volume: Float? = null,
        val syncTime: Boolean = false,
        val alert: Boolean = false,
        val animation: Boolean = false,
        val songId: String? = null,
        val songType: Int = 0,
        val type: Int = 0,
        val time: Float = 0f,
        val st: Float = 0f,
        val dur: Float = 0f,
        val fadeIn: Float = 0f,
        val fadeOut: Float = 0f,
        val event: String? = null,
        val open: Int? = null,
        val mixToRemote: Boolean = true,
    )

    /**
     * The annotation exposes the method to the page; WebView calls it on its own background
     * thread, so onJsCall also runs there rather than on the main thread.
     */
    @JavascriptInterface
    fun handleJSCall(body: String?) {
        try {
            // 先解码请求体，再解析为 JsCall。
            val json = body?.let { JsCallCodec.unpack(it) }
            LogHub.post(AppLog) { "handleJSCall: $json" }
            json ?: return

            val jsCall = GsonHolder.gson().fromJson(json, JsCall::class.java) ?: return
            onJsCall(jsCall)
        } catch (e: Exception) {
            // Any failure while unpacking, parsing or inside onJsCall is logged here and never
            // reaches the WebView.
            AppLog.error(e, "handleJSCall")
        }
    }

    /** 调试输出入口，空实现。 */
    @JavascriptInterface
    fun debugLogToConsole(msg: String?) {}
}
