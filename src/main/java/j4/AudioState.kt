package j4

/** The app's audio state, as the system's broadcasts tell it. */
class AudioState private constructor() {
    @Volatile
    var headsetPlugged = false

    companion object {
        private val instance = AudioState()

        @JvmStatic
        fun getInstance() = instance
    }
}
