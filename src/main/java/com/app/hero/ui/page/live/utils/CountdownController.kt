/*
 * Runs a countdown of about 15 seconds for a song and publishes it as a state flow that is null
 * while nothing is shown. startCountdown records a start time and launches a loop that emits the
 * remaining seconds once a second. When the count reaches zero, the loop finishes through
 * handleAction, which clears the room's current song and then the state. showTips, clearState and
 * the HighDefinition action write the same state. destroy cancels the scope.
 */
package com.app.hero.ui.page.live.utils

import android.content.Context
import android.os.SystemClock
import com.app.hero.model.LiveSong
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tracker.Tracker
import tracker.TrackerConfig

/**
 * 倒计时控制器
 */
internal class CountdownController(context: CoroutineContext, private val applicationContext: Context, private val live: LiveRoomController)
    : CountdownSource, CoroutineScope {

    private val stateMutable = MutableStateFlow<CountdownState?>(null)
    override val state: StateFlow<CountdownState?> = stateMutable.asStateFlow()

    /**
     * Uptime in milliseconds when the running countdown started; remainingSeconds measures from
     * it.
     */
    private var lastUpdateTime = 0L
    private var countdownJob: Job? = null
    override val coroutineContext = context + Dispatchers.Main

    private fun cancelJob(){
        countdownJob?.cancel()
        countdownJob = null
    }

    override fun handleAction(action: CountdownAction) {
        when (action) {
            is CountdownAction.HighDefinition -> {
                live.setHighDefinition(action.isOriginal)
                cancelJob()
                // Stops the countdown but keeps the song shown with zero seconds; a null state
                // stays null.
                stateMutable.update { it?.copy(seconds = 0) }
            }
            CountdownAction.Finish -> {
                live.clearCurrentSong()
                clearState()
            }

            CountdownAction.Clear -> {
                clearState()
            }
        }
    }

    fun showTips(song: LiveSong, tips: String){
        stateMutable.update { CountdownState(song, tips = tips) }
    }

    /**
     * 开始倒计时
     * @param song 对应的歌曲信息
     */
    fun startCountdown(song: LiveSong) {
        // Only one countdown runs at a time: a restart drops the previous job and counts again
        // from the full time.
        cancelJob()

        lastUpdateTime = SystemClock.uptimeMillis()

        val state = CountdownState(song)

        countdownJob = launch {
            // 模式为 1 时每 5 秒调用一次 tick
            val tracker = if (TrackerConfig.mode() == 1) Tracker(4) else null
            try {
                do {
                    val remainingSeconds = remainingSeconds()
                    stateMutable.emit(state.copy(seconds = remainingSeconds))
                    // Ticks at 15, 10 and 5 remaining seconds, never at 0.
                    tracker?.run { if (remainingSeconds > 0 && remainingSeconds % 5 == 0) tick() }
                    delay(1000)
                } while (remainingSeconds() > 0 && isActive)

                // Finish runs only if the state was not cleared meanwhile. It cancels this job
                // through clearState, and the finally block still releases the tracker.
                if (stateMutable.value != null) {
                    handleAction(CountdownAction.Finish)
                }
            } finally {
                tracker?.release()
            }
        }
    }

    private fun remainingSeconds(): Int {
        // The total is 15500 ms, and toSeconds truncates. After 2300 ms, 13200 ms remain and show
        // as 13. Negative times clamp to 0, so the loop ends about 15 s after the start.
        val remainingTime = 15500 - (SystemClock.uptimeMillis() - lastUpdateTime)
        return max(TimeUnit.MILLISECONDS.toSeconds(remainingTime).toInt(), 0)
    }

    fun clearState() {
        cancelJob()
        stateMutable.value = null
    }

    fun destroy() {
        cancel()
        clearState()
    }

    fun prepare() {}
}
