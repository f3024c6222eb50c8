package com.welrafen.okelive

import java.nio.ByteBuffer

/** Callbacks of the live SDK's player, on the SDK's threads. */
interface OkePlayerListener {
    fun onOkePlayerStateChange(state: OkePlayerState)

    /** An external source started: its PCM is then pulled through onExternalSourceAudioReady. */
    fun onExternalSourceOpen(sampleRate: Int, channelCount: Int)

    /** Fills buffer with the external source's PCM; answers the bytes written, 0 for none yet, -1 at its end. */
    fun onExternalSourceAudioReady(buffer: ByteBuffer, timeoutMilliseconds: Long): Int

    /** The mic's 16 kHz mono PCM while is16kBufOut is on. */
    fun onPcmBytes(bytes: ByteArray)
}
