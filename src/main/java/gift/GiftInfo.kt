package gift

/** A gift of the room's gift list. */
data class GiftInfo(val giftId: Int = 0)
