package chat

import com.app.hero.model.ChatContent

/** A chat message as the live server sends it: its content and who sent it. */
data class MessageMeta(val content: ChatContent? = null, val source: Source? = null) {
    data class Source(val userId: String? = null, val userName: String? = null, val avatar: String? = null, val level: Int = 0)
}
