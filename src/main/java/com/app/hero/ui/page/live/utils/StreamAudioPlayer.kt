package com.app.hero.ui.page.live.utils

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.animation.LinearInterpolator
import b1.k_2
import b1.l_2
import e1.o_2
import kotlinx.coroutines.e1_2
import kotlinx.coroutines.withContext
import m1.p_2
import w0.g0_2

@Suppress("unused")
class StreamAudioPlayer(context: Context) {
    private val playerLazy = lazy {
        o_2.b_2(context)
            .l(
                p_2(
                    k_2.a_2(
                        context,
                        l_2.b_2().c(true)
                    )
                )
            ).f()
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    private val player by playerLazy
    private var stopped = false
    private var fadeAnimator: ValueAnimator? = null
    private var fadeInMs: Long = 0
    private var fadeOutMs: Long = 0

    private val progressRunnable = object : Runnable {
        override fun run() {
            // The loop reposts only while player.b() is true and stop was not requested; once it
            // lapses, only startPlayback restarts it.
            if (player.b() && !stopped) {
                val pos = player.getCurrentPosition()
                val dur = player.getDuration()

                if (pos < fadeInMs) {
                    // Linear ramp from 0 to 1: with fadeInMs 2000, pos 500 gives volume 0.25.
                    val fadeInProgress = pos.toFloat() / fadeInMs
                    player.g(fadeInProgress)
                } else {
                    val remaining = dur - pos
                    // Fade-out needs a positive dur; remaining 300 with fadeOutMs 1000 gives
                    // volume 0.3.
                    if (dur > 0 && remaining <= fadeOutMs) {
                        val fadeOutProgress = remaining.toFloat() / fadeOutMs
                        player.g(fadeOutProgress)
                    } else if (player.t() != 1f) {
                        player.g(1f)
                    }
                }
                // Volume is re-evaluated every 50 ms on the main thread.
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
        // Invalid requests are dropped silently rather than reported.
        if (url.isEmpty()) return
        if (st < 0) return
        if (dur <= 0) return

        // All player work runs on the main looper, including the lazy creation of the player on
        // first use.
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
        // Clears the previous clip's fade animator and progress loop so they cannot change the new
        // clip's volume.
        fadeAnimator?.cancel()
        fadeAnimator = null
        mainHandler.removeCallbacks(progressRunnable)

        try {
            player.stop()

            // st 1.5 and dur 3 give a clip from 1500 to 4500 ms.
            val startTimeMs = (st * 1000).toLong().coerceAtLeast(0L)
            // At least 1 ms, so the clip end is always after its start.
            val durationMs = (dur * 1000).toLong().coerceAtLeast(1L)

            // 预计算淡入淡出参数，供 progressRunnable 使用
            fadeInMs = (fadeIn * 1000).toLong().coerceAtLeast(0L)
            fadeOutMs = (fadeOut * 1000).toLong().coerceAtLeast(0L)

            val mediaItem = g0_2.c_2()
                .i(url)
                .b(
                    g0_2.d_2.a_2()
                        .k(startTimeMs)
                        .h(startTimeMs + durationMs)
                        .f()
                )
                .a()
            player.z(mediaItem)
            player.a()

            // Starting at volume 0 avoids a burst of full volume before the first fade tick.
            if (fadeInMs > 0) {
                player.g(0f)
            }

            // stopped must be cleared before the progress loop is posted, or it would exit at
            // once.
            stopped = false
            player.h()

            if (fadeInMs > 0 || fadeOutMs > 0) {
                mainHandler.post(progressRunnable)
            }
        } catch (e: Exception) {
            wn.a_2.a.d(e, "StreamPlayer playAudio failed")
        }
    }

    fun release2() {
        // Removing every pending post first keeps a queued startPlayback from running after
        // release.
        stopped = true
        fadeAnimator?.cancel()
        fadeAnimator = null
        mainHandler.removeCallbacksAndMessages(null)

        mainHandler.post {
            releasePlayer()
        }
    }

    private fun releasePlayer() {
        player.stop()
        player.release()
    }

    fun stopWithFade(fadeOut: Float) {
        // Setting stopped halts the progress loop so it cannot override the fading volume.
        stopped = true
        mainHandler.removeCallbacks(progressRunnable)

        mainHandler.post {
            fadeOutAndStop(fadeOut)
        }
    }

    private fun fadeOutAndStop(fadeOut: Float) {
        // A zero or negative fade stops immediately.
        if (fadeOut <= 0f) {
            player.stop()
            player.m()
        } else {
            // The fade starts from the current volume, so a stop during fade-in continues from the
            // partial level.
            val currentVolume = player.t()
            fadeAnimator?.cancel()
            fadeAnimator = ValueAnimator.ofFloat(currentVolume, 0f).apply {
                duration = (fadeOut * 1000).toLong()
                interpolator = LinearInterpolator()
                addUpdateListener { animator ->
                    applyAnimatedVolume(animator)
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    // Stopping happens only on a completed fade; a cancelled animator leaves the
                    // player running.
                    override fun onAnimationEnd(animation: Animator) {
                        player.stop()
                        player.m()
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
        val rawValue = animation.animatedValue
        val volume = rawValue as kotlin.Float
        player.g(volume)
    }

    suspend fun setVolume(volume: Float) {
        withContext(e1_2.c().H()) {
            player.g(volume.coerceIn(0f, 1f))
        }
    }
}
