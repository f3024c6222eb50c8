package com.app.hero.ui.page.live.utils

import com.app.hero.model.SenderType

/** A chat message of the room: content with the names and ids of the users it mentions. */
data class LiveMsg(
    val senderType: SenderType = SenderType.USER,
    val content: String = "",
    val userNames: List<String> = emptyList(),
    val users: List<String> = emptyList(),
    val userIds: List<String> = emptyList(),
)

typealias LiveMessage = LiveMsg
