/*
 * Stand-in for the native PCM stream reader (a decoder library that can't be had). It decodes
 * with the JDK's javax.sound (WAV/AIFF/AU, PCM) from a local path, a file:// url or an http(s)
 * url (sent with the given headers), from st seconds for dur seconds (dur <= 0: to the end).
 */
package audio

import java.io.BufferedInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

class PcmStreamReader {
    private var stream: AudioInputStream? = null
    private var remaining = 0L
    private var onError: ((Int) -> Unit)? = null
    private var format: AudioFormat? = null

    fun setOnErrorListener(listener: (Int) -> Unit) {
        onError = listener
    }

    /**
     * Opens url as 16-bit signed little-endian PCM (outSampleRate / outChannels 0: as the source
     * has). Answers 0, or an error code: 1 cannot read, 2 unsupported format.
     */
    fun open(url: String, outSampleRate: Int, outChannels: Int, headers: Map<String, String>, st: Float, dur: Float): Int {
        val source = try {
            val input = if (url.startsWith("http://") || url.startsWith("https://")) {
                (URL(url).openConnection() as HttpURLConnection).apply { headers.forEach(::setRequestProperty) }.inputStream
            } else {
                File(url.removePrefix("file://")).inputStream()
            }
            AudioSystem.getAudioInputStream(BufferedInputStream(input))
        } catch (e: Exception) {
            return 1
        }
        val src = source.format
        val target = AudioFormat(
            if (outSampleRate > 0) outSampleRate.toFloat() else src.sampleRate, 16,
            if (outChannels > 0) outChannels else src.channels, true, false,
        )
        val pcm = try {
            AudioSystem.getAudioInputStream(target, source)
        } catch (e: Exception) {
            source.close()
            return 2
        }
        pcm.skipNBytes(((st * target.sampleRate).toLong() * target.frameSize).coerceAtLeast(0))
        remaining = if (dur > 0) (dur * target.sampleRate).toLong() * target.frameSize else Long.MAX_VALUE
        stream = pcm
        format = target
        return 0
    }

    fun sampleRate(): Int = format?.sampleRate?.toInt() ?: 0

    fun channelCount(): Int = format?.channels ?: 0

    /** Writes whole frames at the buffer's position; answers the bytes written, -1 at the end. */
    fun read(buffer: ByteBuffer): Int {
        val pcm = stream ?: return -1
        val frame = format!!.frameSize
        val want = minOf(buffer.remaining().toLong(), remaining).toInt() / frame * frame
        if (want <= 0) return if (remaining <= 0) -1 else 0
        val bytes = ByteArray(want)
        val n = try {
            pcm.readNBytes(bytes, 0, want)
        } catch (e: Exception) {
            onError?.invoke(1)
            return -1
        }
        if (n <= 0) return -1
        buffer.put(bytes, 0, n)
        remaining -= n
        return n
    }

    fun release() {
        stream?.close()
        stream = null
    }
}
