package com.app.hero.ui.page.live.utils

import androidx.lifecycle.LifecycleEventObserver
import com.welrafen.okelive.OkePlayerListener

/**
 * An AIQA game open in the room: the room passes it its user, mic and chat events, the live SDK's
 * player callbacks (OkePlayerListener) and the page's lifecycle, and closes it with release().
 */
interface LiveRoomEventListener : OkePlayerListener, LifecycleEventObserver {
    fun onUserEnter(uid: Long)
    fun onUserExit(uid: Long)
    fun onUserRequestMic(userId: Long, songIId: Long)
    fun onUserAcceptMic(userId: Long, byUserId: Long, songIId: Long)
    fun onUserExitMic(userId: Long, byUserId: Long, songIId: Long)
    fun onMessage(message: LiveChatMessage)
    fun onTextMessage(text: String)
    fun onEnableChanged(enabled: Boolean)

    fun getWebView(): AIQAWebView
    /** The game time in seconds, or null while the page keeps no time. */
    fun getCurrentTime(): Float?
    fun setStateProvider(provider: AIQAStateProvider?)
    suspend fun setVolume(volume: Float)
    fun stopExternalAudio()
    fun release()
}
