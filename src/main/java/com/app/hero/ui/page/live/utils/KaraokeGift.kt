package com.app.hero.ui.page.live.utils

/** A gift sent to the beat of the song: its time offset, the beats and the judge line (JSON). */
class KaraokeGift(
    giftId: Int? = null,
    giftCount: Int? = null,
    toUserId: String = "",
    giftIcon: String? = null,
    val offset: Long = 0,
    val beat0: Long = 0,
    val beat1: Long = 0,
    val beatType: Int = 0,
    val judgeLineJson: String? = null,
) : LiveGift(giftId = giftId, giftCount = giftCount, toUserId = toUserId, giftIcon = giftIcon)
