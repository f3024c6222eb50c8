package com.app.hero.model

/** A user of the room as lists (audience, queue, link-mic) show them. */
interface LiveUser {
    val userId: Long
    val userName: String
    val userAvatar: String
}
