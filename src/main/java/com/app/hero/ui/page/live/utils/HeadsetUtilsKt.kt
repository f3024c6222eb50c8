package com.app.hero.ui.page.live.utils

import com.welrafen.kaudio.KAudio
import kotlinx.coroutines.suspendCancellableCoroutine

// Refreshes the controller and waits up to 10 seconds for it to report a count.
suspend fun awaitCallbackWithTimeout(controller: LiveRoomController): Int = kotlinx.coroutines.e3_2.c(10_000) {
    suspendCancellableCoroutine { continuation ->
        val listener = object : LiveMessageSource.MessageListener {
            override suspend fun onMessage(callback: LiveMessageSource.LiveMessage): Boolean {
                when (callback) {
                    is LiveMessageSource.LiveMessage.CountMessage -> {
                        // Removing the listener before resuming means a later CountMessage cannot
                        // resume the same continuation a second time.
                        controller.removeListener(this)
                        val result = callback.count
                        continuation.resumeWith(Result.success(result))
                    }
                    else -> {}
                }
                return false
            }
        }
        // The listener is registered before refresh() so a count reported during the refresh is
        // not missed.
        controller.addListener(listener)
        // If the 10-second limit or the caller cancels first, the listener is still removed.
        continuation.invokeOnCancellation {
            controller.removeListener(listener)
        }
        controller.refresh()
    }
}

private fun pl.t_2<Boolean>.sendHeadsetState(isOn: Boolean) {
    val result = pl.j_2.b(this, isOn)
    if (result.isFailure) {
        val exceptionOrNull = result.exceptionOrNull()
        wn.a_2.a.c(exceptionOrNull)
    }
}

// Emits the current headset state, then every change until collection stops.
fun headsetStateFlow(): kotlinx.coroutines.flow.g_2<Boolean> = kotlinx.coroutines.flow.i_2.f {
    // The current state is sent before the listener is added, so collectors always get an initial
    // value.
    sendHeadsetState(KAudio.isHeadSetOn())

    val listener = KAudio.HeadSetStateListener { isOn ->
        sendHeadsetState(isOn)
    }
    KAudio.addHeadSetStateListener(listener)

    pl.r_2.a(this) {
        KAudio.removeHeadSetStateListener(listener)
    }

}
