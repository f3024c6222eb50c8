package com.app.hero.ui.page.live.utils

/** A notice the live server broadcasts to the room. */
data class LiveNotice(val text: String)
