package app.ixmerix

import com.app.hero.ui.page.live.utils.LiveRoomController
import session.SessionManager
import t7.RoomMessage

/** Access to the live room the user is in (set by the live page's model while the room runs). */
class IxmeRixAccess private constructor() {
    @Volatile
    var room: LiveRoomController? = null

    /** Whether the session is the signed-in one and its user manages the current room. */
    fun hasManageAccess(sessionKey: String): Boolean =
        sessionKey == SessionManager.getInstance().getSessionKey() && room?.roomInfo?.value?.isManager() == true

    /** The room's player follows the device's media volume (0..1). */
    fun updateVolume(volume: Float) {
        room?.setVolume(volume)
    }

    /** Sends msg to the room's live server as a room message (not a chat line). */
    fun sendMessage(msg: RoomMessage) {
        room?.sendRoomMessage(msg)
    }

    companion object {
        private val instance = IxmeRixAccess()

        @JvmStatic
        fun getInstance() = instance
    }
}
