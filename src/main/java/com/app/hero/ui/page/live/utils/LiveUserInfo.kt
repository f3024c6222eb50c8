package com.app.hero.ui.page.live.utils

import com.app.hero.model.LiveUser
import com.app.hero.ui.page.live.RemoteCarInfo

/** A user present in the room, as the room's user list holds it. */
data class LiveUserInfo(
    override val userId: Long = 0,
    override val userName: String = "",
    override val userAvatar: String = "",
    val userLevel: Int = 0,
    val isAdmin: Boolean = false,
    val giftCount: Int = 0,
    /** The user's car, if they have one. */
    val car: RemoteCarInfo? = null,
) : LiveUser
