package com.app.hero.ui.page.live.utils

/** The stream a player is playing and whose it is. */
data class LiveMediaItem(val uri: String, val userId: Long)
