package com.app.hero.model

/** The content of a chat message: text, an expression or a gift. */
sealed class ChatContent {
    abstract val text: String?
}
