package com.app.hero.ui.page.live.utils

/**
 * Forwards raw string payloads to the receiver's onWebError.
 */
internal class OnJsCallTextRef(private val receiver: AIQAManagerImpl) : (String) -> Unit {
    override operator fun invoke(body: String) = receiver.onWebError(body)
}
