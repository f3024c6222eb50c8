package u3

/** One-off messages a view model leaves for its owner; the owner consumes each by id. */
sealed class RoomEvent(val id: Long) {
    class ToastEvent(id: Long, val text: String) : RoomEvent(id)
    class AlertEvent(id: Long, val message: ConfirmDialogData) : RoomEvent(id)
}
