package records

/** The local record of a room: name, big picture, and the background (smallPic url, startTime id). */
data class RoomRecord(
    val id: Int,
    val name: String,
    val bigPic: String? = null,
    val smallPic: String? = null,
    val startTime: Int? = null,
)
