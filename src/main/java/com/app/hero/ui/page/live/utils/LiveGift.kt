package com.app.hero.ui.page.live.utils

/** A gift sent in the room, as the live server reports it. */
open class LiveGift(
    val giftId: Int? = null,
    val giftCount: Int? = null,
    val toUserId: String = "",
    val comboCount: Int? = null,
    val giftType: Int? = null,
    val giftName: String? = null,
    val effectType: Int? = null,
    val giftIcon: String? = null,
    val giftLevel: Int? = null,
    val effectLevel: Int? = null,
    val extra: String? = null,
)
