package com.app.hero.ui.page.live.utils

/** A gift's effect: gift, grade, price and the ids of its frame sets (see AnimFrameCache). */
data class GiftEffectInfo(
    val giftId: Int? = null,
    val grade: Int? = null,
    val price: Float? = null,
    val largeIndexFrameId: Int? = null,
    val smallIndexFrameId: Int? = null,
    val largeArrayFrameId: Int? = null,
    val smallArrayFrameId: Int? = null,
)
