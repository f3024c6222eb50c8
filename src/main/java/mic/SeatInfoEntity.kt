package mic

/** A mic seat as the seat list shows it. */
class SeatInfoEntity {
    var seatId: String? = null
        private set
    var userId: String? = null
    var userName: String? = null
    var userAvatar: String? = null
    var micStatus: Int = 0
    var muteStatus: Int = 0
    var seatType: Int = 0

    fun setSeatId(value: String?) { seatId = value }
}
