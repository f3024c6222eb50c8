package com.app.hero.ui.page.live.utils

import com.app.hero.model.LiveUser

/**
 * A song's link-mic: micEnabled = switched on by the singer, micHidden = the song has no link-mic,
 * muted = the user's own mic, allMuted = the singer muted everyone.
 */
data class LinkMicState(
    val role: LinkMicRole = LinkMicRole.None,
    val micEnabled: Boolean = false,
    val micHidden: Boolean = true,
    val muted: Boolean = false,
    val allMuted: Boolean = false,
    val users: List<LiveUser> = emptyList(),
    val requests: List<LiveUser> = emptyList(),
) {
    fun isMicMuted() = muted || allMuted

    fun isLinkMicOn() = micEnabled

    fun linkMic(): List<LiveUser> = users

    fun isLinked() = users.isNotEmpty()
}
