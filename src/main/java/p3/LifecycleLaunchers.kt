package p3

import u3.RoomEvent

/** What a PaymentViewModel's owner shows: collectUiState reads it through stateFlow(). */
object LifecycleLaunchers {
    /** The oldest event not yet consumed, and the loading hint (null: no loading shown). */
    data class StateUpdate(val event: RoomEvent?, val navigation: Hint?)

    data class Hint(val text: String, val cancelable: Boolean)
}
