package com.app.hero.ui.page.live.utils

import com.app.hero.ui.page.live.utils.AIQAManagerImpl.LiveEvent as UserEvent

/**
 * The event must be UserReqLm; any other subtype makes invoke throw ClassCastException.
 */
internal class JoinMicResponseBuilder(private val event: UserEvent) : (MutableMap<String, Any>) -> Unit {
    override fun invoke(message: MutableMap<String, Any>) {
        message["method"] = "infoAppJoinMicResponse"
        message["code"] = 0
        message["success"] = true
        message["userId"] = (event as UserEvent.UserReqLm).userId
    }
}
