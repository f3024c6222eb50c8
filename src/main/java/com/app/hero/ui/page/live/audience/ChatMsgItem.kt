package com.app.hero.ui.page.live.audience

import entity.ChatMessageEntity
import message.MessageExtraEntity

/** A line of the room's public chat: the message and who sent it (RoomEntityMapper.toChatPair). */
data class ChatMsgItem(val message: ChatMessageEntity?, val extra: MessageExtraEntity?)
