package com.app.hero.ui.page.live

/** A user level and its badge picture. */
data class LevelInfo(val level: Int = 0, val url: String? = null)
