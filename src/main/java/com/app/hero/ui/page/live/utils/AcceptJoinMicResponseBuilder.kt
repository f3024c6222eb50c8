/*
 * Fills a message map with a successful accept-join-mic reply; invoke throws ClassCastException
 * unless the event is UserAcceptLm.
 */
package com.app.hero.ui.page.live.utils

import com.app.hero.ui.page.live.utils.AIQAManagerImpl.LiveEvent as UserEvent

internal class AcceptJoinMicResponseBuilder(private val event: UserEvent) : (MutableMap<String, Any>) -> Unit {
    override fun invoke(message: MutableMap<String, Any>) {
        (event as UserEvent.UserAcceptLm).let {
            message["method"] = "infoAppAcceptJoinMicResponse"
            message["code"] = 0
            message["success"] = true
            message["userId"] = it.userId
            // A zero opUserId leaves the key out entirely.
            if (it.opUserId != 0L) message["opUserId"] = it.opUserId
        }
    }
}
