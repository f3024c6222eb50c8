/*
 * Reads and sets the device's music stream volume, scaling between the stream's step count and
 * 0..1.
 */
package audio

import android.content.Context
import android.media.AudioManager
import kotlin.math.roundToInt

/** The device's media volume as 0..1. */
class SystemVolume(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun getSystemVolume(): Float =
        audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    fun setSystemVolume(volume: Float) {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // For example, with 15 steps a volume of 0.5 gives 7.5, which rounds to 8. Values outside
        // 0..1 are clamped first.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (volume.coerceIn(0f, 1f) * max).roundToInt(), 0)
    }
}
