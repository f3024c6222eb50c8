package com.app.hero.ui.page.live.utils

/** The end of a queued song: its queue id and the score reached. */
data class LiveResult(val iid: Long, val score: Int)
