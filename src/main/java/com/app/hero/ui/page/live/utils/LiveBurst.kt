package com.app.hero.ui.page.live.utils

/** A loud burst from a user's microphone (level 0..1). */
data class LiveBurst(val userId: Long, val level: Float)
