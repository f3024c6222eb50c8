package t7

/** A message to a room through the live server: its type, the target room and the user it is about. */
class RoomMessage {
    @JvmField var type = 0
    @JvmField var targetId = ""
    @JvmField var userId = 0L

    fun setType(type: Int) {
        this.type = type
    }

    fun setTargetId(targetId: String) {
        this.targetId = targetId
    }

    fun setUserId(userId: Long) {
        this.userId = userId
    }
}
