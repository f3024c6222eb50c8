package giftdata

/** The gifts a user has just received. */
data class GiftData(val giftCount: Int = 0)
