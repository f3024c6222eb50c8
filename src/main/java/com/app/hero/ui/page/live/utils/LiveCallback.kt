package com.app.hero.ui.page.live.utils

/** A result the room reports back to the page (code 0 = success). */
data class LiveCallback(val code: Int, val message: String)
