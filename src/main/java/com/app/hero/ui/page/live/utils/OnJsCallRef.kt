package com.app.hero.ui.page.live.utils

/**
 * Forwards each JsCall to the receiver's onJsCall overload that takes a JsCall.
 */
internal class OnJsCallRef(private val receiver: AIQAManagerImpl) : (JsCallBridge.JsCall) -> Unit {
    override operator fun invoke(p1: JsCallBridge.JsCall) = receiver.onJsCall(p1)
}
