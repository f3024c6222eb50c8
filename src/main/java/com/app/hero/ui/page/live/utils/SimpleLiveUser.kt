/*
 * A LiveUser made from an id and a name; avatar and audio settings take defaults.
 */
package com.app.hero.ui.page.live.utils

import com.app.hero.model.LiveUser

data class SimpleLiveUser(
    override val userId: Long,
    override val userName: String,
    override val userAvatar: String = "",
    val isAudioRoomHabit: Boolean = false,
    val liveAudioQuality: Int = 0,
) : LiveUser
