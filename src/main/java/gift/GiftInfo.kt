package gift

import com.app.hero.model.PayType

/** A gift of the room's gift list. */
data class GiftInfo(
    val giftId: Int = 0,
    val giftName: String = "",
    val giftIcon: String? = null,
    val price: Long = 0,
    val payType: PayType = PayType.COIN,
)
