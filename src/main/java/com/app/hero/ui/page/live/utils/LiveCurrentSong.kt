package com.app.hero.ui.page.live.utils

import com.app.hero.model.LiveSong

/** The song now on stage ([song] null when none) and when it started (uptime ms). */
data class LiveCurrentSong(val song: LiveSong? = null, val startedAt: Long = 0L)
