/*
 * Registers listeners for room messages, which arrive as text, count, JSON or song variants of the
 * sealed LiveMessage. Each listener is a suspending invoke that returns a Boolean.
 */
package com.app.hero.ui.page.live.utils

import com.app.hero.model.LiveSong
import com.google.gson.JsonElement

/**
 * 消息监听的注册
 */
interface LiveMessageSource{
    sealed interface LiveMessage {
        class TextMessage(val message: LiveMsg): LiveMessage
        class CountMessage(val count: Int): LiveMessage
        class JsonMessage(val jsonElement: JsonElement): LiveMessage
        class SongMessage(val liveSong: LiveSong): LiveMessage
    }

    interface MessageListener{
        suspend operator fun invoke(callback: LiveMessage): Boolean
    }

    fun addListener(listener: MessageListener)
    fun removeListener(listener: MessageListener)
}
