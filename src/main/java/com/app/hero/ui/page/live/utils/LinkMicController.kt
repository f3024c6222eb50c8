/*
 * Contract for a song's link-mic session. A LinkMicState flow backs the default members, which
 * read the on flag, the link-mic value and whether the user is linked. The other methods handle
 * room messages and approve, remove, operate on, mute or reset users. The companion builds
 * LinkMicControllerImpl from the song and its initial lists.
 */
package com.app.hero.ui.page.live.utils

import com.app.hero.model.LiveUser
import kotlinx.coroutines.flow.StateFlow

interface LinkMicController: PlaybackState {
    companion object LinkMicControllerFactory{
        fun create(liveSong: RoomSong, lmMaxCount: Byte, lmOn: Boolean, lmUser: List<LiveUser>,
                   lmRequestUser: List<LiveUser>, messageManager: MessageManager) : LinkMicController =
            LinkMicControllerImpl(liveSong, lmMaxCount, lmOn, lmUser, lmRequestUser, messageManager)
    }

    val state: StateFlow<LinkMicState>

    fun handleMessage(msg: LiveMsg)

    fun removeUser(user: LiveUser, oprUsrId: Long)

    fun approveUser(user: LiveUser)

    fun setLinkMicEnabled(iid: Long, lmOn: Boolean)

    fun cancelRequest(user: LiveUser)

    fun setMuted(mute: Boolean)

    /**
     * 重置状态
     */
    fun reset()

    suspend fun operateUser(user: LiveUser, oprUsrId: Long, userOp: suspend (Long) -> LiveUser)

    fun release()

    /**
     * These defaults read only the current state value, so each call reflects the latest emission.
     */
    fun isLinkMicOn() = state.value.isLinkMicOn()

    val linkMic get() = state.value.linkMic()

    fun isLinked() = state.value.isLinked()
}
