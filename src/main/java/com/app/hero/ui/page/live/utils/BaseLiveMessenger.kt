/*
 * Gives subclasses shared helpers for live-room messages: resource strings read through the
 * injected Resources, user IDs turned into display names, and LiveMessage sending through LiveChat
 * with either the current flag or a caller-chosen flag and targets.
 */
package com.app.hero.ui.page.live.utils

import android.content.res.Resources

/**
 * 直播消息发送基类：为子类提供资源字符串读取、用户 ID 解析与消息发送。
 */
abstract class BaseLiveMessenger(private val resources: Resources) {

    /** 将用户 ID 列表解析为显示名；`"-1"` 对应访客用户。 */
    protected fun resolveUserNames(usrIds: List<String>): List<String> =
        usrIds.map { userId ->
            (if (userId == "-1") Identity.GuestUser else LiveChat.userOf(userId)).name
        }

    /** 将列表每项映射为固定占位值 `"158|158|158"`。 */
    protected fun List<String>.toPlaceholderColors(): List<String> = map { "158|158|158" }

    /** 以当前发送标志发送消息。 */
    protected fun sendMessage(msg: LiveMessage) {
        // Unlike sendLiveMsg, the flag is read again at every call and no target IDs are passed.
        LiveChat.send(msg, LiveChat.sendFlag())
    }

    protected fun getString(resId: Int): String {
        return resources.getString(resId)
    }

    protected fun getString(resId: Int, vararg formatArgs: Any): String {
        // The spread hands each format argument over separately; passing the array itself would
        // fill only one placeholder.
        return resources.getString(resId, *formatArgs)
    }

    /** 按指定标志向目标 ID 发送消息；未给标志时使用默认标志。 */
    protected fun sendLiveMsg(msg: LiveMessage, flag: SendFlag = LiveChat.defaultSendFlag(), vararg tgtIds: Long) {
        LiveChat.send(msg, flag, *tgtIds)
    }
}
