package com.app.hero.ui.page.live.utils

import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One speech recognition run of the AIQA page: the mic PCM it is given (16 kHz mono 16 bit) goes to
 * the speech service about a second at a time, in order; final texts come back through onInform,
 * partial ones through onInformFailed, errors through onInformException.
 */
internal class AIQAService<T : AIQAService.Listener>(
    private val listener: T,
    private val type: Int,
    private val webRes: AIQAWebRes,
    private val roomId: Int,
    private val repository: AIQARepository,
) {
    interface Listener {
        fun onInform(service: AIQAService<*>, text: String)
        fun onInformFailed(service: AIQAService<*>, text: String)
        fun onInformException(service: AIQAService<*>, e: Exception?)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val order = Mutex()
    private val session = UUID.randomUUID().toString()
    private val pcm = ByteArrayOutputStream()
    private var seq = 0

    fun onBytes(bytes: ByteArray) = synchronized(pcm) {
        pcm.write(bytes)
        if (pcm.size() >= CHUNK_BYTES) send(final = false, code = 0)
    }

    /** Sends what is left as the final chunk; code tells the service why it stops (0: the page asked). */
    fun stop(code: Int) = synchronized(pcm) { send(final = true, code = code) }

    private fun send(final: Boolean, code: Int) {
        val chunk = pcm.toByteArray().also { pcm.reset() }
        val n = seq++
        scope.launch {
            order.withLock {
                try {
                    val reply = repository.recognize(session, n, type, roomId, webRes.resName, chunk, final, code)
                    if (reply.final) listener.onInform(this@AIQAService, reply.text)
                    else if (reply.text.isNotEmpty()) listener.onInformFailed(this@AIQAService, reply.text)
                } catch (e: Exception) {
                    listener.onInformException(this@AIQAService, e)
                }
                if (final) scope.cancel()
            }
        }
    }

    companion object {
        private const val CHUNK_BYTES = 32_000
        /** AIQA game types with speech recognition. */
        private val SUPPORTED = setOf(2, 7, 8)

        fun isSupported(type: Int) = type in SUPPORTED
    }
}
