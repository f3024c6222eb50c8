/*
 * Bridges callback-style sources into coroutines: one suspend function adds a listener to a
 * LiveRoomController, triggers a refresh and resumes with the first count message, while a cold
 * flow streams headset on/off values from KAudio. Each adds its listener before anything can
 * report and removes it when the coroutine or the collection ends.
 */
package com.app.hero.ui.page.live.utils

import com.welrafen.kaudio.KAudio
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

// Refreshes the controller and waits up to 10 seconds for it to report a count.
suspend fun awaitCallbackWithTimeout(controller: LiveRoomController): Int = withTimeout(10_000L) {
    suspendCancellableCoroutine { continuation ->
        val listener = object : LiveMessageSource.MessageListener {
            override suspend operator fun invoke(callback: LiveMessageSource.LiveMessage): Boolean {
                when (callback) {
                    is LiveMessageSource.LiveMessage.CountMessage -> {
                        controller.removeListener(this)
                        continuation.resumeWith(Result.success(callback.count))
                    }
                    else -> {}
                }
                return false
            }
        }
        // The listener is added before refresh() so that a count reported during the refresh still
        // reaches it; after 10 s withTimeout cancels, and the cancellation handler removes the
        // listener.
        controller.addListener(listener)
        continuation.invokeOnCancellation {
            controller.removeListener(listener)
        }
        controller.refresh()
    }
}

private fun ProducerScope<Boolean>.sendHeadsetState(isOn: Boolean) {
    val result = trySendBlocking(isOn)
    if (result.isFailure) {
        logging.AppLog.warn(result.exceptionOrNull(), "sendHeadsetState")
    }
}

// Emits the current headset state, then every change until collection stops.
fun headsetStateFlow(): Flow<Boolean> = callbackFlow {
    // The current state goes out first, so collectors get a value without waiting for a change.
    sendHeadsetState(KAudio.isHeadSetOn())

    val listener = KAudio.HeadSetStateListener { isOn ->
        sendHeadsetState(isOn)
    }
    KAudio.addHeadSetStateListener(listener)

    // awaitClose keeps the producer open until collection is cancelled, which callbackFlow
    // requires.
    awaitClose {
        KAudio.removeHeadSetStateListener(listener)
    }

}
