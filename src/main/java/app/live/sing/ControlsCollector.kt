/*
 * Watches the link-mic state and restyles the fragment's three control buttons to match the
 * current role. collectLatest drops the handling of one state as soon as a newer state arrives. An
 * initiator gets a link toggle on button 3. A participator gets tuning and exit buttons, plus a
 * mic button. None and Requester close the alert dialog, send LinkEnded and reset all three
 * buttons. A disabled mic then also sends MicOff, whatever the role.
 */
package app.live.sing

import action.LiveAction
import androidx.fragment.app.DialogFragment
import com.app.hero.ui.R
import com.app.hero.ui.page.live.LiveSingContent
import com.app.hero.ui.page.live.utils.LinkMicRole
import kotlinx.coroutines.flow.collectLatest

class ControlsCollector(
    private val source: LiveSingContent.LinkMicSource,
    private val fragment: LiveSingFragment
) {
    suspend fun collectControls() {
        // If linkMicState() returns null, nothing is collected and the function returns at once.
        source.linkMicState()?.collectLatest { state ->
            when (state.role) {
                LinkMicRole.Initiator -> {
                    if (!state.micHidden) {
                        // Button 3: link-microphone toggle for the initiator.
                        val button = fragment.controls.button3
                        fragment.applyButtonStyle(button, LiveSingFragment.ControlButton.Lm)
                        // The enabled flag is kept on the view under lm_on; for example,
                        // micEnabled false gives the text suffix " OFF".
                        button.setTag(R.id.lm_on, state.micEnabled)
                        button.text = fragment.getString(R.string.live_room_link_microphone) +
                            (if (!state.micEnabled) " OFF" else " ON")
                    }
                }
                LinkMicRole.Participator -> {
                    fragment.applyButtonStyle(fragment.controls.button1, LiveSingFragment.ControlButton.Tuning)
                    fragment.applyButtonStyle(fragment.controls.button2, LiveSingFragment.ControlButton.LmExit)

                    if (!state.micHidden) {
                        // Button 3: mic mute control for participant.
                        val button = fragment.controls.button3
                        fragment.applyButtonStyle(button, LiveSingFragment.ControlButton.LmMic)
                        // One muted value drives both the lm_mute tag and the OFF/ON suffix, so
                        // the two cannot disagree.
                        val micMuted = state.isMicMuted()
                        button.setTag(R.id.lm_mute, micMuted)
                        button.setTag(R.id.lm_all_mute, state.allMuted)
                        button.text = fragment.getString(R.string.live_room_microphone) +
                            (if (micMuted) " OFF" else " ON")
                    }
                }
                LinkMicRole.None, LinkMicRole.Requester -> {
                    // Not linked: close the alert dialog and reset the control buttons.
                    (fragment.childFragmentManager.findFragmentByTag("AlertDialog") as? DialogFragment)?.dismiss()
                    fragment.liveViewModel.send(LiveAction.LinkEnded)
                    fragment.resetButton(fragment.controls.button1)
                    fragment.resetButton(fragment.controls.button2)
                    fragment.resetButton(fragment.controls.button3)
                }
                else -> {}
            }

            if (!state.micEnabled) {
                // Microphone is off: notify the live view model.
                fragment.liveViewModel.send(LiveAction.MicOff)
            }
        }
    }
}
