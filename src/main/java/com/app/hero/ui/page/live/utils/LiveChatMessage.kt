package com.app.hero.ui.page.live.utils

/** A room chat message as the AIQA game gets it; kliveTime is its live time in ms. */
data class LiveChatMessage(val userId: String?, val kliveTime: Long?, val content: String?)
