package com.app.hero.ui.page.live.utils

object LiveFlags {
    /** Set while the page re-enters its own room to optimise the line (not a first connect). */
    @Volatile
    var isOptimizing = false
}
