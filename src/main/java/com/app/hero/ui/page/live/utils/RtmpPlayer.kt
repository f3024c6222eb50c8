/*
 * Plays an RTMP stream carrying FLV through a Media3 ExoPlayer built with an RTMP data source and
 * the FLV extractor. startStream builds a new player and swaps it in on the main thread, and
 * stopStream releases it there. The volume field keeps a value set before start so it can be
 * applied later, and position converts the player's milliseconds to seconds, so 2500 ms reads as
 * 2.5. Both methods log errors instead of throwing them.
 */
package com.app.hero.ui.page.live.utils

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.datasource.rtmp.RtmpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.flv.FlvExtractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.AppLog

/**
 * RTMP 串流播放器包装：基于 ExoPlayer 播放 [uri] 指向的流。
 */
internal class RtmpPlayer(uri: Uri) : UriMediaBase(uri) {

    private var player: ExoPlayer? = null
    /**
     * 当前音量，初始 1f；设置时同步到播放器（无播放器时仅记值，启动时应用）。
     */
    var volume: Float = 1f
        set(value) {
            field = value
            player?.volume = value
        }

    /** 当前播放位置（秒）；无播放器时为 null。 */
    val position: Float?
        get() = player?.let { it.currentPosition / 1000f }

    /**
     * 停止并释放 RTMP 播放器资源。
     *
     * 在主线程释放播放器后清空引用；出错时只记录日志。
     */
    suspend fun stopStream() {
        try {
            // Main.immediate runs the block straight away when the caller is already on the main
            // thread, instead of dispatching it again.
            withContext(Dispatchers.Main.immediate) { player?.release() }
            player = null
            AppLog.info("rtmp stream stopped")
        } catch (e: Exception) {
            AppLog.error(e, "Error stopping rtmp stream")
        }
    }

    /**
     * 启动 RTMP 串流：构造媒体源，在主线程设置并开始播放。
     * 失败时记录日志并释放、清空当前播放器。
     */
    suspend fun startStream(context: Context) {
        try {
            val mediaSource = ProgressiveMediaSource
                .Factory(RtmpDataSource.Factory(), FlvExtractor.FACTORY)
                .createMediaSource(MediaItem.fromUri(uri))
            val newPlayer = ExoPlayer
                .Builder(context)
                .build()
            withContext(Dispatchers.Main.immediate) {
                // A stream started again without stopStream releases the running one; from here
                // the catch below releases the new player.
                player?.release()
                player = newPlayer
                newPlayer.setMediaSource(mediaSource)
                // prepare starts loading the stream; because playWhenReady is true, playback
                // begins once enough data is buffered.
                newPlayer.prepare()
                newPlayer.volume = volume
                newPlayer.playWhenReady = true
            }
            AppLog.info("RTMP started")
        } catch (e: Exception) {
            AppLog.error(e, "Error starting rtmp stream")
            player?.release()
            player = null
        }
    }
}
