package entity

import com.app.hero.model.ChatContent
import com.app.hero.ui.page.live.utils.LiveGift

/** A chat line: its text, type (1 text, 2 expression, 3 gift), the parts of a mixed line, the gift. */
class ChatMessageEntity {
    private var text: String? = null
    var type: Int = 0
        private set
    var parts: ArrayList<ChatContent>? = null
        private set
    var gift: LiveGift? = null

    fun getText(): String? = text
    fun setText(value: String?) { text = value }
    fun setType(value: Int) { type = value }
    fun setParts(value: ArrayList<ChatContent>?) { parts = value }
}
