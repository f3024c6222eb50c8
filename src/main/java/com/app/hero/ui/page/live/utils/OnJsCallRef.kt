package com.app.hero.ui.page.live.utils

/**
 * Forwards each JsCall to the receiver's onJsCall overload that takes a JsCall.
 */
internal class OnJsCallRef(private val receiver: AIQAManagerImpl) : (JsObject.JsCall) -> Unit {
    override operator fun invoke(p1: JsObject.JsCall) = receiver.onJsCall(p1)
}
