package com.app.hero.ui.page.live.utils

/** What the AIQA page asks of the room; the room reads them from AIQAManagerImpl.webPageEvents. */
sealed interface WebPageEvent {
    sealed interface Action : WebPageEvent {
        data class InputTextEvent(val text: String) : Action
        object CancelInputTextEvent : Action
        data class DownMicEvent(val data: String?) : Action
        data class UserPanelEvent(val userId: String) : Action
        data class GoBackPageEvent(val animation: Boolean) : Action
        data class GestureEvent(val gesture: String?, val index: Int?) : Action
        object JoinMicEvent : Action
    }
}
