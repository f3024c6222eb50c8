package com.app.hero.ui.page.live.utils

/** The room's background music in the mixer: switched on, its slider shown, its volume (alpha). */
data class RoomBgState(val enabled: Boolean = false, val visible: Boolean = false, val alpha: Float = 1f) {
    fun isEnabled() = enabled

    fun isVisible() = visible
}
