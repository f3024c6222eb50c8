package effect

import java.util.concurrent.ConcurrentHashMap

/** The frame urls (index -> url) of each animation frame set, by frame id, in a large and a small size. */
class AnimFrameCache private constructor() {
    private val large = ConcurrentHashMap<Int, Map<Int, String>>()
    private val small = ConcurrentHashMap<Int, Map<Int, String>>()

    fun put(frameId: Int, largeUrls: Map<Int, String>, smallUrls: Map<Int, String>) {
        large[frameId] = largeUrls
        small[frameId] = smallUrls
    }

    /** Null when the frame set is not known. */
    fun largeFrame(frameId: Int): Map<Int, String>? = large[frameId]

    fun smallFrame(frameId: Int): Map<Int, String>? = small[frameId]

    companion object {
        private val instance = AnimFrameCache()

        @JvmStatic
        fun getInstance() = instance
    }
}
