package com.app.hero.model

/** Live data of a queued song: the stream it is sung on. */
data class SongLive(val iid: Long = 0, val streamUrl: String? = null)
