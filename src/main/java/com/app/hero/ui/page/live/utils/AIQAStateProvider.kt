package com.app.hero.ui.page.live.utils

/** The room's state the AIQA game asks: enabled, paused, and whether the current song plays locally. */
interface AIQAStateProvider {
    fun isEnabled(): Boolean
    fun isPaused(): Boolean
    fun currentSession(): Session?

    interface Session {
        fun isLocalPlay(): Boolean
    }
}
