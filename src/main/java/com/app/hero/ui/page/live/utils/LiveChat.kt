package com.app.hero.ui.page.live.utils

import logging.AppLog

/**
 * Chat of the room the user is in: the room controller attaches itself on enter and detaches on
 * exit; messengers send through it.
 */
object LiveChat {
    @Volatile
    var room: LiveRoomApi? = null

    /** The flag the room currently sends with (private while a private chat is open). */
    @Volatile
    var flag: SendFlag = defaultSendFlag()

    fun sendFlag(): SendFlag = flag

    fun defaultSendFlag(): SendFlag = LiveMsgFlag.defaultFlag()

    fun send(msg: LiveMessage, flag: SendFlag, vararg tgtIds: Long) {
        room?.sendLiveMsg(msg, flag, *tgtIds) ?: AppLog.info("no room for chat message")
    }

    fun userOf(userId: String): Identity =
        room?.getUserInfo(userId)?.let { Identity(userId, it.userName) } ?: Identity(userId, userId)
}
