/*
 * Plays a clipped section of a remote audio stream through a lazily built ExoPlayer, with linear
 * fade-in and fade-out. Public calls post their work to the main looper: play() checks its input
 * and posts startPlayback, which loads the clip, sets the starting volume and may start a 50 ms
 * loop that sets the volume from the position. stop() halts that loop and fades out with an
 * animator, and release() drops pending work and releases the player. The stopped flag and the
 * shared fade fields link the loop, stop and restart.
 */
package com.app.hero.ui.page.live.utils

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.animation.LinearInterpolator
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

@Suppress("unused")
class StreamAudioPlayer(context: Context) {
    /**
     * The player is built on the first use of player, and redirects between http and https are
     * followed.
     */
    private val playerLazy = lazy {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(
                        context,
                        DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
                    )
                )
            ).build()
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    private val player by playerLazy
    /**
     * stop() and release() set it, startPlayback clears it, and the progress loop checks it on
     * each tick.
     */
    private var stopped = false
    private var fadeAnimator: ValueAnimator? = null
    private var fadeInMs: Long = 0
    private var fadeOutMs: Long = 0

    private val progressRunnable = object : Runnable {
        override fun run() {
            // The loop reposts only while player.playWhenReady is true and stop was not requested; once it
            // lapses, only startPlayback restarts it.
            if (player.playWhenReady && !stopped) {
                val pos = player.getCurrentPosition()
                val dur = player.getDuration()

                // Positions count from the clip start, so with fadeInMs 1500 a position of 750
                // gives volume 0.5.
                if (pos < fadeInMs) {
                    val fadeInProgress = pos.toFloat() / fadeInMs
                    player.volume = fadeInProgress
                } else {
                    val remaining = dur - pos
                    // Fade-out needs a positive dur and fadeOutMs (0 / 0 would set a NaN volume);
                    // remaining 300 with fadeOutMs 1000 gives volume 0.3.
                    if (dur > 0 && fadeOutMs > 0 && remaining <= fadeOutMs) {
                        val fadeOutProgress = remaining.toFloat() / fadeOutMs
                        player.volume = fadeOutProgress
                    } else if (player.volume != 1f) {
                        player.volume = 1f
                    }
                }
                mainHandler.postDelayed(this, 50)
            }
        }
    }

    fun play(
        url: String,
        st: Float,
        dur: Float,
        @Suppress("unused_parameter")
        volume: Float,
        fadeIn: Float,
        fadeOut: Float,
    ) {
        // Invalid input returns here on the caller's thread, before anything is posted.
        if (url.isEmpty()) return
        if (st < 0) return
        if (dur <= 0) return

        mainHandler.post {
            startPlayback(st, dur, fadeIn, fadeOut, url)
        }
    }

    private fun startPlayback(
        st: Float,
        dur: Float,
        fadeIn: Float,
        fadeOut: Float,
        url: String
    ) {
        // Cancelling a running fade also fires its onAnimationEnd, which stops the player and
        // clears its items; this happens before the new item is set.
        fadeAnimator?.cancel()
        fadeAnimator = null
        mainHandler.removeCallbacks(progressRunnable)

        try {
            player.stop()

            // Seconds become milliseconds: st 2.5 and dur 10 give a clip from 2500 to 12500 ms,
            // and the minimum of 1 keeps the end after the start.
            val startTimeMs = (st * 1000).toLong().coerceAtLeast(0L)
            val durationMs = (dur * 1000).toLong().coerceAtLeast(1L)

            // 预计算淡入淡出参数，供 progressRunnable 使用
            fadeInMs = (fadeIn * 1000).toLong().coerceAtLeast(0L)
            fadeOutMs = (fadeOut * 1000).toLong().coerceAtLeast(0L)

            val mediaItem = MediaItem.Builder()
                .setUri(url)
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(startTimeMs)
                        .setEndPositionMs(startTimeMs + durationMs)
                        .build()
                )
                .build()
            player.setMediaItem(mediaItem)
            player.prepare()

            if (fadeInMs > 0) {
                player.volume = 0f
            } else player.volume = 1f // whatever the last clip's fade-out left

            stopped = false
            player.play()

            // With no fades the loop never starts, so the volume stays as set above.
            if (fadeInMs > 0 || fadeOutMs > 0) {
                mainHandler.post(progressRunnable)
            }
        } catch (e: Exception) {
            logging.AppLog.error(e, "StreamPlayer playAudio failed")
        }
    }

    fun release() {
        stopped = true
        fadeAnimator?.cancel()
        fadeAnimator = null
        // Passing null removes every pending post, including queued startPlayback calls and the
        // progress loop, before the release is queued.
        mainHandler.removeCallbacksAndMessages(null)

        mainHandler.post {
            releasePlayer()
        }
    }

    private fun releasePlayer() {
        player.stop()
        player.release()
    }

    fun stop(fadeOut: Float) {
        stopped = true
        // Removing the loop keeps it from overwriting the volume while the fade below runs.
        mainHandler.removeCallbacks(progressRunnable)

        mainHandler.post {
            fadeOutAndStop(fadeOut)
        }
    }

    private fun fadeOutAndStop(fadeOut: Float) {
        // A zero or negative fade stops at once; otherwise the volume falls linearly from its
        // current value to 0, for example from 0.8 over 500 ms for fadeOut 0.5, and then the
        // player stops.
        if (fadeOut <= 0f) {
            player.stop()
            player.clearMediaItems()
        } else {
            val currentVolume = player.volume
            fadeAnimator?.cancel()
            fadeAnimator = ValueAnimator.ofFloat(currentVolume, 0f).apply {
                duration = (fadeOut * 1000).toLong()
                interpolator = LinearInterpolator()
                addUpdateListener { animator ->
                    applyAnimatedVolume(animator)
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        player.stop()
                        player.clearMediaItems()
                        fadeAnimator = null
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                start()
            }
        }
    }

    private fun applyAnimatedVolume(animation: ValueAnimator) {
        player.volume = animation.animatedValue as Float
    }

    suspend fun setVolume(volume: Float) {
        withContext(Dispatchers.Main.immediate) {
            // Values are clamped, so 1.4 plays at 1; while the progress loop runs, it overwrites
            // the volume on its next tick.
            player.volume = volume.coerceIn(0f, 1f)
        }
    }
}
