/*
 * Decodes an audio URL into PCM that a caller pulls with read, and reports progress to a Callback
 * as status codes, stream parameters and errors. On API 21 and above it opens a PcmStreamReader
 * with a User-Agent header. Below that, a LegacyDecoder coroutine decodes the first audio track
 * with MediaExtractor and MediaCodec and hands chunks to read over a bounded channel. Each open
 * and close bumps a session counter, so late results, errors and exceptions from a superseded open
 * are dropped. The lock guards swapping the active source and the opened flag; read snapshots them
 * under the lock and then works outside it.
 */
package com.app.hero.ui.page.live.utils

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import audio.PcmStreamReader
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import logging.AppLog
import network.HttpConfig

/**
 * 音频流读取类
 * 优先使用 PcmStreamReader 读取，低版本使用 MediaExtractor 和 MediaCodec 实现解码和读取
 */
class AudioStreamReader(
    private val parentContext: CoroutineContext,
    private val callback: Callback
) {
    /**
     * Receives what the reader reports. On the native path open calls it on the caller's thread;
     * the legacy decoder calls it from its IO coroutine; read calls it on the reading thread.
     */
    interface Callback {
        fun onStatusChanged(status: Int)
        fun onOpened(
            sampleRate: Int,
            channelCount: Int,
            duration: Float,
            fadeInDur: Float,
            fadeOutDur: Float,
            mixToRemote: Boolean
        )

        fun onError()
    }

    /**
     * Each status reaches onStatusChanged as its raw value, and the private constructor limits
     * instances to the companion constants.
     */
    @JvmInline
    value class Status private constructor(val value: Int) {
        companion object {
            val Closed = Status(0)
            val Opening = Status(1)
            val Opened = Status(2)
            val Playing = Status(3)
            val Buffering = Status(5)
        }
    }

    /**
     * After open, at most one of nativePlayer and legacyDecoder is set, because open releases both
     * before assigning either.
     */
    private var nativePlayer: PcmStreamReader? = null
    private var legacyDecoder: LegacyDecoder? = null
    private val lock = Any()
    /**
     * Open and close each increment this. A callback or result compares the session it captured
     * with the current value and is ignored when they differ.
     */
    private val sessionCounter = AtomicLong(0L)
    /**
     * Makes read report Playing once per open, on the first non-empty read; releaseResources
     * resets it.
     */
    private var firstPcmSent = false
    /**
     * Becomes true only after the native open returns 0 or the legacy decoder is started. While it
     * is false and a native reader exists, read returns 0 without reading.
     */
    private var opened = false
    /**
     * These are copied into onOpened on the native path; the legacy decoder receives its own
     * copies.
     */
    private var durationSec = 0f
    private var fadeInSec = 0f
    private var fadeOutSec = 0f
    /**
     * Limits the buffering log line to at most one per second.
     */
    private var lastBufferingLogTime = 0L

    /**
     * 播放指定的 url，这个 url 可以是本地文件，也可以是远程网络文件
     * @param st 开始播放的秒
     * @param dur 指定播放秒数
     */
    fun open(
        url: String,
        st: Float,
        dur: Float,
        fadeIn: Float,
        fadeOut: Float,
        mixToRemote: Boolean
    ) {
        // The session is taken first, so any open or close that starts later makes this call
        // stale.
        val session = sessionCounter.incrementAndGet()
        AppLog.info("AudioStreamReader.open start session=$session url=$url st=$st dur=$dur mixToRemote:$mixToRemote")
        try {
            synchronized(lock) {
                // The previous source is released without a Closed status because Opening is
                // reported next.
                releaseResources(notifyClosed = false)
                firstPcmSent = false
                opened = false
                durationSec = dur
                fadeInSec = fadeIn
                fadeOutSec = fadeOut
            }
            callback.onStatusChanged(Status.Opening.value)
            if (supportsNativeDecoder()) {
                val reader = createNativePlayer()
                synchronized(lock) {
                    nativePlayer = reader
                }
                AppLog.info("AudioStreamReader.open modern reader created session=$session")
                // Errors from a reader that a later open or close has replaced do not reach the
                // callback.
                reader.setOnErrorListener { code ->
                    if (session == sessionCounter.get()) {
                        AppLog.info("AudioStreamReader open/read error code=$code url=$url")
                        callback.onError()
                    } else {
                        AppLog.info("AudioStreamReader onError ignored stale session=$session current=${sessionCounter.get()} code=$code")
                    }
                }
                // This call runs outside the lock, so close or another open can run meanwhile; the
                // block below checks for that.
                val result = reader.open(url, 0, 0, buildHeaders(), st, dur)
                synchronized(lock) {
                    // 打开期间又调用过 open/close，本次结果作废
                    if (session != sessionCounter.get() || nativePlayer !== reader) {
                        AppLog.info("AudioStreamReader.open aborted stale session=$session current=${sessionCounter.get()} result=$result")
                        // The stale reader is released and dropped without any callback to the
                        // owner.
                        runCatching { reader.release() }
                        return
                    }
                    if (result != 0) {
                        AppLog.info("AudioStreamReader open failed code=$result url=$url")
                        // A nonzero result clears all sources and reports onError, with no Closed
                        // status.
                        releaseResources(notifyClosed = false)
                        callback.onError()
                        return
                    }
                    // Opened is set inside the same locked check, so read can never see opened
                    // true for a stale reader.
                    opened = true
                }
                AppLog.info("AudioStreamReader.open success session=$session sampleRate=${reader.sampleRate()} channels=${reader.channelCount()}")
                callback.onOpened(
                    sampleRate = reader.sampleRate(),
                    channelCount = reader.channelCount(),
                    duration = durationSec,
                    fadeInDur = fadeInSec,
                    fadeOutDur = fadeOutSec,
                    mixToRemote = mixToRemote
                )
                callback.onStatusChanged(Status.Opened.value)
                return
            }
            // Legacy path for API levels below 21, also checked against the session under the
            // lock.
            synchronized(lock) {
                if (session != sessionCounter.get()) {
                    return
                }
                // startDecoding only launches a coroutine, so open returns at once; the decoder
                // reports onOpened itself once its codec starts.
                legacyDecoder = LegacyDecoder(parentContext, callback).also { decoder ->
                    decoder.startDecoding(url, st, dur, fadeIn, fadeOut, mixToRemote)
                }
                opened = true
            }
            AppLog.info("AudioStreamReader.open fallback legacy session=$session")
        } catch (e: Throwable) {
            AppLog.error(e, "AudioStreamReader open exception url=$url")
            // An exception from the current session reports onError and then closes, which also
            // reports Closed. An exception from a stale session is only logged.
            if (session == sessionCounter.get()) {
                callback.onError()
                close()
            }
        }
    }

    /**
     * 关闭流并重置状态，之后调用 read 返回 -1，
     * 并回调 closed 状态
     */
    @SuppressLint("NewApi")
    fun close() {
        // Incrementing first invalidates any open still in progress, so its result is discarded.
        val nextSession = sessionCounter.incrementAndGet()
        AppLog.info("AudioStreamReader.close start nextSession=$nextSession")
        runCatching {
            synchronized(lock) {
                releaseResources(notifyClosed = true)
            }
            AppLog.info("AudioStreamReader.close done nextSession=$nextSession")
        }.onFailure {
            AppLog.error(it, "AudioStreamReader close exception")
            // If release threw, the references are still cleared so that later reads return -1.
            synchronized(lock) {
                nativePlayer = null
                legacyDecoder = null
                opened = false
                firstPcmSent = false
            }
        }
    }

    /**
     * 读取 pcm 数据
     * 注意 byteBuffer 是外部申请好的，方便固定大小读取
     *
     * 另外中途如果关闭也会返回 -1
     */
    @SuppressLint("NewApi")
    fun read(byteBuffer: ByteBuffer, timeMillis: Long): Int {
        // The sources are snapshotted under the lock and read outside it, so a blocking read never
        // holds up close. Any exception from a concurrently released source becomes -1.
        val currentLegacy: LegacyDecoder?
        val currentReader: PcmStreamReader?
        val currentOpened: Boolean
        synchronized(lock) {
            currentLegacy = legacyDecoder
            currentReader = nativePlayer
            currentOpened = opened
        }
        return runCatching {
            if (currentLegacy != null) {
                currentLegacy.read(byteBuffer, timeMillis)
            } else if (currentReader == null) {
                -1
            } else if (!currentOpened) {
                // A native reader exists but its open has not succeeded yet, so there is no data
                // yet rather than an end.
                0
            } else {
                // Polls every 10 ms until data arrives, the stream ends or timeMillis passes; with
                // 50 ms that is about five attempts.
                val start = System.currentTimeMillis()
                do {
                    val pos = byteBuffer.position()
                    val ret = currentReader.read(byteBuffer)
                    // The result is the number of bytes this call appended, measured from the
                    // buffer position rather than from ret.
                    val size = byteBuffer.position() - pos
                    if (size > 0) {
                        if (!firstPcmSent) {
                            firstPcmSent = true
                            AppLog.info("AudioStreamReader.read first pcm session=${sessionCounter.get()} bytes=$size")
                            callback.onStatusChanged(Status.Playing.value)
                        }
                        return size
                    }
                    // A negative ret with no bytes appended ends the stream for the caller.
                    if (ret < 0) {
                        return -1
                    }
                    // A timeout of zero or less makes a single attempt.
                    if (timeMillis <= 0) {
                        break
                    }
                    Thread.sleep(10)
                } while (System.currentTimeMillis() - start < timeMillis)
                val now = System.currentTimeMillis()
                if (now - lastBufferingLogTime > 1000) {
                    lastBufferingLogTime = now
                    AppLog.info("AudioStreamReader.read buffering session=${sessionCounter.get()} timeoutMs=$timeMillis opened=$currentOpened")
                }
                // Buffering is reported on every empty timed-out read; only the log is throttled.
                callback.onStatusChanged(Status.Buffering.value)
                return 0
            }
        }.getOrElse { t ->
            if (t is InterruptedException) {
                // The interrupt flag is restored so the reading thread can still see it.
                Thread.currentThread().interrupt()
                return -1
            }
            AppLog.error(t, "AudioStreamReader read exception")
            return -1
        }
    }

    /**
     * Callers must hold the lock.
     */
    @SuppressLint("NewApi")
    private fun releaseResources(notifyClosed: Boolean) {
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            runCatching {
                nativePlayer?.release()
            }
        }
        nativePlayer = null
        runCatching {
            // Cancelling the decoder's job stops its loop; its finally block then sees isActive
            // false and does not report Closed.
            legacyDecoder?.cancelScope()
        }
        legacyDecoder = null
        opened = false
        firstPcmSent = false
        if (notifyClosed) {
            callback.onStatusChanged(Status.Closed.value)
        }
    }

    /**
     * Its SupervisorJob is a child of the parent context's Job, so cancelling the parent stops
     * decoding, while cancelScope stops only this decoder.
     */
    private class LegacyDecoder(
        parentContext: CoroutineContext,
        private val callback: Callback
    ) : CoroutineScope {
        private val job = SupervisorJob(parentContext[Job])

        override val coroutineContext = parentContext + job

        /**
         * Holds chunks that read has fully consumed, so the decoder can reuse any that are large
         * enough.
         */
        private val queue = LinkedBlockingQueue<ByteBuffer>()
        /**
         * The capacity of 20 makes the decoder suspend on send once 20 chunks are unread, which
         * bounds memory.
         */
        private val pcmChannel = Channel<ByteBuffer>(20)
        /**
         * A chunk only partly copied into the caller's buffer; the next read continues from it
         * before taking a new one.
         */
        private var pendingBuffer: ByteBuffer? = null
        /**
         * Set by the decoder when it finishes. After that, read stops waiting and returns -1 once
         * the channel is empty.
         */
        private var eof = false

        /**
         * 读取 pcm 数据
         * 注意 data 是外部申请好的，方便固定大小读取
         */
        fun read(data: ByteBuffer, timeoutMs: Long): Int {
            return try {
                // Using the decoder's context ties this block to its job, so after cancelScope it
                // fails with a cancellation that the catch turns into -1.
                runBlocking(coroutineContext) {
                    val ended = eof
                    // eof is read before the channel, so chunks sent before the end still drain
                    // through tryReceive; only an empty channel after eof yields -1.
                    val chunk = pendingBuffer ?: if (ended || timeoutMs <= 0) {
                        pcmChannel.tryReceive().getOrNull()
                    } else {
                        withTimeoutOrNull(timeoutMs) { pcmChannel.receive() }
                    }
                    if (chunk == null) {
                        // A timeout with no chunk returns 0, which means try again.
                        return@runBlocking if (ended) -1 else 0
                    }
                    val copied = copyChunk(data, chunk)
                    if (chunk.hasRemaining()) {
                        pendingBuffer = chunk
                    } else {
                        // 读完的块放回队列，供解码时复用
                        pendingBuffer = null
                        queue.offer(chunk)
                    }
                    copied
                }
            } catch (e: Exception) {
                AppLog.warn(e, "legacy read")
                -1
            }
        }

        /**
         * Example: data has 4096 bytes free and chunk has 10000 left; take is 4096, the chunk
         * advances by 4096, and its restored limit leaves 5904 bytes for the next read.
         */
        private fun copyChunk(data: ByteBuffer, chunk: ByteBuffer): Int {
            val take = minOf(data.remaining(), chunk.remaining())
            val oldLimit = chunk.limit()
            // The limit is narrowed because put copies everything remaining and would overflow
            // data otherwise.
            chunk.limit(chunk.position() + take)
            data.put(chunk)
            chunk.limit(oldLimit)
            return take
        }

        private fun resetInfo(info: MediaCodec.BufferInfo) {
            info.set(0, 0, 0, 0)
        }

        fun cancelScope() {
            job.cancel()
        }

        fun startDecoding(
            url: String,
            start: Float,
            seconds: Float,
            fadeInDur: Float,
            fadeOutDur: Float,
            mixToRemote: Boolean
        ) {
            // The whole extract-decode-send loop runs on the IO dispatcher.
            launch(Dispatchers.IO) {
                eof = false
                callback.onStatusChanged(Status.Opening.value)
                val extractor = MediaExtractor()
                var codec: MediaCodec? = null
                try {
                    // Example: start 2 and seconds 3 give 5,000,000 µs; seconds of 0 or less means
                    // no end limit.
                    val endTimeUs = when {
                        seconds <= 0f -> Long.MAX_VALUE
                        start <= 0f -> toMicros(seconds)
                        else -> toMicros(start + seconds)
                    }
                    extractor.setDataSource(url)

                    // Only the first track whose MIME starts with audio/ is decoded, and the
                    // decoder's output format supplies the reported rate and channels.
                    for (i in 0 until extractor.trackCount) {
                        val format = extractor.getTrackFormat(i)
                        val mime = format.getString(MediaFormat.KEY_MIME)
                        if (mime?.startsWith("audio/") == true) {
                            extractor.selectTrack(i)
                            codec = MediaCodec.createDecoderByType(
                                format.getString(MediaFormat.KEY_MIME) ?: continue
                            )
                                .apply {
                                    configure(format, null, null, 0)
                                    start()
                                    val outputFormat = outputFormat
                                    callback.onOpened(
                                        sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                        channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                                        duration = seconds,
                                        fadeInDur = fadeInDur,
                                        fadeOutDur = fadeOutDur,
                                        mixToRemote = mixToRemote
                                    )
                                    callback.onStatusChanged(Status.Opened.value)
                                }
                            break
                        }
                    }

                    // With no audio track, eof lets read return -1, and the finally block reports
                    // Closed.
                    if (codec == null) {
                        eof = true
                        return@launch
                    }

                    if (start > 0f) {
                        // Seeking to the previous sync sample lets decoding begin at or before
                        // start.
                        extractor.seekTo(toMicros(start), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    }
                    // Below API 21 the buffer arrays are used; otherwise buffers are fetched per
                    // index.
                    var inputBuffers = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) codec.inputBuffers else null
                    var outputBuffers = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) codec.outputBuffers else null
                    // Each dequeue waits at most 20 ms, so the loop rechecks isActive regularly.
                    val timeoutUs = 20_000L

                    coroutineScope {
                        val info = MediaCodec.BufferInfo()
                        var inputDone = false
                        var outputDone = false
                        // Each pass feeds at most one input sample and drains at most one output
                        // buffer. The loop ends when output carries the end-of-stream flag or the
                        // scope is cancelled.
                        while (isActive && !outputDone) {
                            if (!inputDone) {
                                val inputIndex = codec.dequeueInputBuffer(timeoutUs)
                                if (inputIndex >= 0) {
                                    val inputBuffer = inputBuffers?.get(inputIndex) ?: codec.getInputBuffer(inputIndex)
                                    val sampleSize = inputBuffer?.let { extractor.readSampleData(it, 0) } ?: -1
                                    val sampleTime = extractor.sampleTime
                                    // 读到结尾或超过指定结束时间时送入结束标记
                                    if (sampleSize < 0 || sampleTime > endTimeUs) {
                                        codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                        // The end marker is queued once; after that the loop only
                                        // drains output.
                                        inputDone = true
                                    } else {
                                        codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, 0)
                                        extractor.advance()
                                    }
                                }
                            }
                            val outputIndex = codec.dequeueOutputBuffer(info, timeoutUs)
                            if (outputIndex >= 0) {
                                val outputBuffer = outputBuffers?.get(outputIndex) ?: codec.getOutputBuffer(outputIndex)
                                if (outputBuffer != null && info.size > 0) {
                                    outputBuffer.position(info.offset)
                                    outputBuffer.limit(info.offset + info.size)
                                    // A recycled chunk is reused only if it can hold this output;
                                    // otherwise a new buffer of the exact size is allocated.
                                    val chunk = queue.poll()?.takeIf { it.capacity() >= info.size }
                                        ?: ByteBuffer.allocate(info.size)
                                    chunk.clear()
                                    chunk.put(outputBuffer)
                                    chunk.flip()
                                    // Suspends while the channel is full, which paces decoding to
                                    // the reader.
                                    pcmChannel.send(chunk)
                                }
                                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    outputDone = true
                                }
                                // The codec buffer goes back only after its bytes are copied into
                                // the chunk.
                                codec.releaseOutputBuffer(outputIndex, false)
                                resetInfo(info)
                            } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED && outputBuffers != null) {
                                // Only the pre-21 array path needs a refresh when output buffers
                                // change.
                                outputBuffers = codec.outputBuffers
                            }
                        }
                        // eof is set only after all output is sent, so read drains everything
                        // first.
                        eof = true
                    }
                } catch (e: Exception) {
                    AppLog.warn(e, "legacy decode")
                    // Cancellation is not reported as an error.
                    if (e !is CancellationException) {
                        callback.onError()
                    }
                } finally {
                    // Each cleanup step is wrapped separately so one failure does not skip the
                    // others.
                    runCatching { codec?.stop() }
                    runCatching { codec?.release() }
                    runCatching { extractor.release() }
                    // Closed is reported on a normal end, an error, or no audio track found. A
                    // cancelled decoder stays silent: close() reports Closed itself, and an open
                    // reports its own Opening.
                    if (isActive) callback.onStatusChanged(Status.Closed.value)
                }
            }
        }

        /**
         * Example: 1.5 seconds becomes 1,500,000 µs.
         */
        private fun toMicros(seconds: Float): Long {
            return (seconds * 1_000_000L).roundToLong()
        }
    }

    private fun createNativePlayer(): PcmStreamReader {
        return PcmStreamReader()
    }

    /**
     * API 21 decides between PcmStreamReader and LegacyDecoder.
     */
    private fun supportsNativeDecoder(): Boolean {
        return Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT
    }

    /**
     * These headers are passed to PcmStreamReader.open on the native path only.
     */
    private fun buildHeaders(): Map<String, String> {
        return mapOf(
            "User-Agent" to HttpConfig.userAgent()
        )
    }
}
