/*
 * Runs the sing panel inside LiveActivity through three coroutines started when the view is
 * created. The first drives the remaining-time label: it takes the view model's live states, drops
 * repeats, turns each state into a flow through CombinedRangeFlow, clamps it with IntClampFlow and
 * passes it to TimeLabelUpdater. The second hides and clears the buttons whenever the sing content
 * changes, and hands over to ControlsCollector only for link-mic content. The third runs TimerLoop
 * for each song that has one. Button clicks go back to the view model as LiveEvents, except
 * Tuning, which opens the activity's bottom sheet.
 */
package app.live.sing

import account.AccountManager
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import binding.LiveControlsBinding
import binding.LiveTimeBinding
import com.app.hero.ui.R
import com.app.hero.ui.page.live.LiveActivity
import com.app.hero.ui.page.live.LiveEvent
import com.app.hero.ui.page.live.LiveSingContent
import com.app.hero.ui.page.live.LiveViewModel
import com.app.hero.ui.page.live.utils.LiveCurrentSong
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * The sing panel, hosted by LiveActivity while a song is on: the song's remaining time, the
 * link-mic control buttons for the user's role, and the ShowSing timer.
 */
class LiveSingFragment : Fragment(R.layout.live_sing) {

    enum class ControlButton(@StringRes val label: Int, @ColorRes val color: Int) {
        Lm(R.string.live_room_link_microphone, R.color.live_button_lm),
        Tuning(R.string.live_room_tuning, R.color.live_button_tuning),
        LmExit(R.string.live_room_lm_exit, R.color.live_button_exit),
        LmMic(R.string.live_room_microphone, R.color.live_button_mic),
    }

    /**
     * Set in onViewCreated, so reading it earlier throws. The private setter keeps other classes
     * from replacing the binding.
     */
    lateinit var controls: LiveControlsBinding
        private set

    /**
     * Casts the host, so this fragment works only inside LiveActivity. Reading it before the
     * fragment is attached throws in requireActivity.
     */
    val liveViewModel: LiveViewModel get() = (requireActivity() as LiveActivity).viewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        controls = LiveControlsBinding.bind(view)
        val time = LiveTimeBinding.bind(view)
        val states = liveViewModel.liveState()
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            val remaining = states.distinctUntilChanged(StateEqualityCheck).flatMapLatest { state ->
                flow { CombinedRangeFlow()(this, state) }
            }
            IntClampFlow(remaining).distinctUntilChanged().collect { TimeLabelUpdater(time, this@LiveSingFragment)(it) }
        }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // collectLatest cancels the previous content's collector when the content changes, so
            // buttons are reset before the new content is handled.
            states.map { it.singContent }.distinctUntilChanged().collectLatest { content ->
                listOf(controls.button1, controls.button2, controls.button3).forEach(::resetButton)
                if (content is LiveSingContent.LinkMicSource) ControlsCollector(content, this@LiveSingFragment).collectControls()
            }
        }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // collectLatest cancels the previous song's timer when a new song arrives.
            // coroutineScope keeps this collector suspended until TimerLoop's work in that scope
            // ends.
            liveViewModel.controller.currentSong.collectLatest { song ->
                if (song.song != null) coroutineScope { TimerLoop(this@LiveSingFragment, song).run(this) }
            }
        }
    }

    /** The wait until the song's next whole second. */
    fun nextDelay(song: LiveCurrentSong): Long = 1000L - (SystemClock.uptimeMillis() - song.startedAt) % 1000L

    /**
     * Replaces any earlier click listener, so a reused button sends only its new style's event.
     */
    fun applyButtonStyle(button: Button, style: ControlButton) {
        button.visibility = View.VISIBLE
        button.setText(style.label)
        button.setBackgroundColor(resources.getColor(style.color, null))
        button.setOnClickListener { onControl(button, style) }
    }

    /**
     * Undoes applyButtonStyle and clears the three link-mic tags that onControl reads. A reused
     * button therefore starts as off and unmuted.
     */
    fun resetButton(button: Button) {
        button.visibility = View.GONE
        button.setOnClickListener(null)
        listOf(R.id.lm_on, R.id.lm_mute, R.id.lm_all_mute).forEach { button.setTag(it, null) }
    }

    private fun onControl(button: Button, style: ControlButton) {
        when (style) {
            // The lm_on tag holds the current state. A missing tag counts as off, so the click
            // asks to switch on.
            ControlButton.Lm -> liveViewModel.dispatch(LiveEvent.LmSwitch(button.getTag(R.id.lm_on) != true))
            ControlButton.Tuning -> (requireActivity() as LiveActivity).bottomSheet.showTuning()
            ControlButton.LmExit -> liveViewModel.dispatch(LiveEvent.LmExit(AccountManager.currentUserId()))
            // A missing lm_mute tag counts as unmuted, so the first click asks to mute. The first
            // argument is always false here.
            ControlButton.LmMic -> liveViewModel.dispatch(LiveEvent.LmMute(false, button.getTag(R.id.lm_mute) != true))
        }
    }
}
