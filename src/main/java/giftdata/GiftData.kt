package giftdata

/** What a user's gifts add up to: gifts received and their value. */
data class GiftData(val giftCount: Int = 0, val giftValue: Long = 0)
