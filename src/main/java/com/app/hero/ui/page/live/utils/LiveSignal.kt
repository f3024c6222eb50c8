package com.app.hero.ui.page.live.utils

/** Signals of the live stream; an Action carries the stream's action code. */
object LiveSignal {
    sealed interface Event {
        data class Action(val code: Int) : Event
    }
}
