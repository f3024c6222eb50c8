package effect

/** A gift animation. */
class GiftAnim {
    /** What a gift effect plays: the gift, its grade and price, and the frame urls (index -> url) by size. */
    class Config {
        var giftId: Int = 0
            private set
        var grade: Int = 0
            private set
        var price: Double = 0.0
            private set
        var largeIndexUrlMap: Map<Int, String>? = null
            private set
        var smallIndexUrlMap: Map<Int, String>? = null
            private set
        var largeArrayUrlMap: Map<Int, String>? = null
            private set
        var smallArrayUrlMap: Map<Int, String>? = null
            private set

        fun setGiftId(value: Int) { giftId = value }
        fun setGrade(value: Int) { grade = value }
        fun setPrice(value: Double) { price = value }
        fun setLargeIndexUrlMap(value: Map<Int, String>?) { largeIndexUrlMap = value }
        fun setSmallIndexUrlMap(value: Map<Int, String>?) { smallIndexUrlMap = value }
        fun setLargeArrayUrlMap(value: Map<Int, String>?) { largeArrayUrlMap = value }
        fun setSmallArrayUrlMap(value: Map<Int, String>?) { smallArrayUrlMap = value }
    }
}
