package com.app.hero.ui.page.live.utils

/** Sends a song's link-mic messages to the room; the room hands every one back to handleMessage. */
fun interface MessageManager {
    fun send(msg: LiveMsg)
}
