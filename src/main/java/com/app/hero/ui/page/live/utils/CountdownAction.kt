package com.app.hero.ui.page.live.utils

sealed interface CountdownAction {
    /** Start now, in original (high definition) sound or not. */
    data class HighDefinition(val isOriginal: Boolean) : CountdownAction
    object Finish : CountdownAction
    object Clear : CountdownAction
}
