/*
 * A plain holder filled through its setX methods; every field has a public getter and a private
 * setter, so readers cannot change it directly.
 */
package message

import entity.ChatMessageEntity

/** Who a chat line comes from (name, id, avatar, level, source type) with the line itself. */
class MessageExtraEntity {
    var userName: String? = null
        private set
    var userId: String? = null
        private set
    var sourceType: Int = 0
        private set
    var avatar: String? = null
        private set
    var level: Int = 0
        private set
    var messageText: String? = null
        private set
    /**
     * Holds the ChatMessageEntity with the line's type and parts, separate from the plain
     * messageText.
     */
    var chatMessage: ChatMessageEntity? = null
        private set

    fun setUserName(value: String?) { userName = value }
    fun setUserId(value: String?) { userId = value }
    fun setSourceType(value: Int) { sourceType = value }
    fun setAvatar(value: String?) { avatar = value }
    fun setLevel(value: Int) { level = value }
    fun setMessageText(value: String?) { messageText = value }
    fun setChatMessage(value: ChatMessageEntity?) { chatMessage = value }
}
