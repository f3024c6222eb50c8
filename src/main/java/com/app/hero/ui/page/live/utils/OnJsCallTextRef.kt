package com.app.hero.ui.page.live.utils

/**
 * Forwards raw string payloads to the receiver's String overload of onJsCall.
 */
internal class OnJsCallTextRef(private val receiver: AIQAManagerImpl) : (String) -> Unit {
    override operator fun invoke(p1: String) = receiver.onJsCall(p1)
}
