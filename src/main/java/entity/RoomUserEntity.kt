package entity

/** A user on a mic of the room, as the room info entity lists them. */
class RoomUserEntity {
    var userId: String? = null
        private set
    var userName: String? = null
        private set
    var userAvatar: String? = null
        private set
    var micIndex: Int = 0
        private set
    var micStatus: Int = 0

    fun setUserId(value: String?) { userId = value }
    fun setUserName(value: String?) { userName = value }
    fun setUserAvatar(value: String?) { userAvatar = value }
    fun setMicIndex(value: Int) { micIndex = value }
}
