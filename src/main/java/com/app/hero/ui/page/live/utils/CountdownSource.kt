package com.app.hero.ui.page.live.utils

import kotlinx.coroutines.flow.StateFlow

/** The countdown shown before a queued song starts. */
interface CountdownSource {
    val state: StateFlow<CountdownState?>
    fun handleAction(action: CountdownAction)
}
