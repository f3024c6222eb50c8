package com.app.hero.ui.page.live.utils

/**
 * Forwards each JsCall to the receiver's onJsCall.
 */
internal class OnJsCallRef(private val receiver: AIQAManagerImpl) : (JsCallBridge.JsCall) -> Unit {
    override operator fun invoke(call: JsCallBridge.JsCall) = receiver.onJsCall(call)
}
