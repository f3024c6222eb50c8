package com.app.hero.model

/** The room's live stream: its url while someone is on air. */
data class Live(val streamUrl: String? = null)
