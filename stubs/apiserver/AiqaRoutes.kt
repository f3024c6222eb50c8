/*
 * Part of the API server stand-in (ApiServer.kt): the AIQA game. Its package (a zip with the game
 * page, for the game types that have one), the remote page, its songs, a test tone (WAV), user profiles and
 * the speech recognition service stand-in, which can't tell words: it answers how much voice
 * (16-bit PCM above a loudness floor) each chunk and the whole run held.
 */
package apiserver

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

private val GAME_TYPES = setOf(2, 7, 8)

private val USERS = mapOf(
    1001L to mapOf("userId" to 1001, "userName" to "Ayla", "headDress" to "dress/crown.png", "headDressType" to 1, "userLevel" to 12),
    1002L to mapOf("userId" to 1002, "userName" to "Bram", "headDressType" to 0, "userLevel" to 3),
)

/** The game's songs by id. */
private val SONGS = mapOf("q1" to mapOf("songId" to "q1", "songName" to "Moon River", "singer" to "Ayla", "hasSingUrl" to true))

/** Voiced milliseconds heard so far per recognition session. */
private val asrSessions = ConcurrentHashMap<String, Long>()

private fun gamePage(type: Int) = """
    <!doctype html><html><head><meta charset="utf-8"><title>AIQA $type</title></head><body>
    <h3>AIQA game $type</h3><pre id="log"></pre><script>
    function call(method, args) { args = args || {}; args.method = method; AndroidInterface.handleJSCall(JSON.stringify(args)); }
    function callJsHandler(msg) { document.getElementById('log').textContent += msg + '\n'; }
    window.onload = function () { call('informAppLoadWebFinish', {syncTime: true}); call('informAppGetSystemVolume'); };
    </script></body></html>
""".trimIndent()

private fun gameType(call: ApiCall): Int =
    call.param("type").toIntOrNull()?.takeIf { it in GAME_TYPES } ?: throw ApiError(3, "no AIQA game ${call.params["type"]}")

/** A mono 16-bit 16 kHz WAV sine tone. */
private fun tone(freq: Double, ms: Int): ByteArray {
    val rate = 16000
    val samples = rate * ms / 1000
    val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
    repeat(samples) { buf.putShort((sin(2 * PI * freq * it / rate) * 8000).toInt().toShort()) }
    return buf.array()
}

/** Milliseconds of 20 ms frames of 16 kHz 16-bit PCM whose loudness is above the floor. */
private fun voicedMillis(pcm: ByteArray): Long {
    val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    var voiced = 0L
    while (samples.remaining() >= 320) {
        var sum = 0.0
        repeat(320) { val s = samples.get().toDouble(); sum += s * s }
        if (sqrt(sum / 320) > 500) voiced += 20
    }
    return voiced
}

internal fun installAiqaRoutes() {
    ApiServer.route("/aiqa/package") { call ->
        val type = gameType(call)
        ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("aiqa_$type/index.html"))
                zip.write(gamePage(type).toByteArray())
                zip.closeEntry()
            }
        }.toByteArray()
    }
    ApiServer.route("/aiqa/page") { call -> gamePage(gameType(call)).toByteArray() }
    ApiServer.route("/aiqa/tone") { call -> tone(call.param("freq").toDouble(), call.param("ms").toInt()) }
    ApiServer.route("/aiqa/user") { call ->
        USERS[call.param("userId").toLongOrNull()] ?: throw ApiError(4, "no user ${call.params["userId"]}")
    }
    ApiServer.route("/aiqa/song") { call -> SONGS[call.param("songId")] ?: throw ApiError(4, "no song ${call.params["songId"]}") }
    ApiServer.route("/aiqa/asr") { call ->
        val session = call.param("session")
        val heard = voicedMillis(Base64.getDecoder().decode(call.param("pcm")))
        val total = asrSessions.merge(session, heard, Long::plus)!!
        if (call.param("final") == "true") {
            asrSessions.remove(session)
            mapOf("text" to "voice $total ms", "final" to true)
        } else {
            mapOf("text" to if (heard > 0) "voice $heard ms" else "", "final" to false)
        }
    }
}
