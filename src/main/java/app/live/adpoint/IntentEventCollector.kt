/*
 * Routes broadcast intents by their action to live-room side effects and ignores any other action.
 * A volume change pushes the current system volume to IxmeRixAccess. A headset plug event records
 * the plug state and may show a tip. "signInKRoom" sends a pause event to the view model, and a
 * reward result sends a room message.
 */
package app.live.adpoint

import aa.AudioHelper
import android.content.Intent
import com.app.hero.ui.page.live.LiveActivity
import com.app.hero.ui.page.live.LiveEvent
import com.app.hero.ui.page.live.LiveViewModel
import j4.AudioState
import kotlinx.coroutines.flow.FlowCollector
import q3.UserSession
import t7.RoomMessage
import x5.HeadsetTipHelper
import app.ixmerix.IxmeRixAccess

class IntentEventCollector(
    private val activity: LiveActivity,
    private val model: LiveViewModel
) : FlowCollector<Intent> {

    override suspend fun emit(value: Intent) {
        when (value.action) {
            "android.media.VOLUME_CHANGED_ACTION" -> {
                IxmeRixAccess.getInstance().updateVolume(AudioHelper.getSystemVolume())
            }

            "android.intent.action.HEADSET_PLUG" -> {
                // A missing "state" extra reads as 0 and is treated as unplugged.
                val state = value.getIntExtra("state", 0)
                AudioState.getInstance().headsetPlugged = state == 1

                // Any nonzero state shows the tip, but only state 1 sets headsetPlugged, so state
                // 2 shows the tip while marking the headset unplugged.
                if (state != 0) {
                    val helper = HeadsetTipHelper.instance()
                    if (helper.isEnabled()) {
                        helper.showTip(activity)
                    }
                }
            }

            "signInKRoom" -> {
                model.dispatch(LiveEvent.ShowPause)
            }

            "notify_konline_reward_res" -> {
                // Without "rId" the intent is dropped and no message is sent.
                val rid = value.getStringExtra("rId") ?: return
                val message = RoomMessage()
                message.setType(9)
                message.setTargetId(rid)
                message.setUserId(UserSession.instance.userId())
                IxmeRixAccess.getInstance().sendMessage(message)
            }
        }
    }
}
