package seat

/** A mic seat of the room as the live server reports it. */
data class MicSeat(
    val seatId: Int = 0,
    val userId: String? = null,
    val userName: String? = null,
    val userAvatar: String? = null,
    val micStatus: Int = 0,
    val muteStatus: Int = 0,
    val seatType: Int = 0,
)
