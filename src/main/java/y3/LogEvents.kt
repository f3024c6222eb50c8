package y3

/** Names of the logged events and of their parameters. */
object LogEvents {
    enum class Events(val key: String) { RoomClick("room_click") }
    enum class Param(val key: String) { ROOM_ID("room_id") }
}
