package com.app.hero.ui.page.live.utils

/** A user's profile as the AIQA page gets it (the user-info reply). */
internal data class IxmeRixAccess(
    val userId: Long,
    val userName: String = "",
    val userAvatar: String = "",
    val headDress: String? = null,
    val headDressType: Int = 0,
    val userLevel: Int = 0,
)
