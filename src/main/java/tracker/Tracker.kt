package tracker

import android.media.ToneGenerator

/** Audible tick on the given audio stream (e.g. 4 = alarm) for the countdown; release when done. */
class Tracker(streamType: Int) {
    private val tone = ToneGenerator(streamType, ToneGenerator.MAX_VOLUME)

    fun tick() {
        tone.startTone(ToneGenerator.TONE_PROP_BEEP)
    }

    fun release() = tone.release()
}
