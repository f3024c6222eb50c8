package com.app.hero.model

/** Chat text made of several parts (text and expressions). */
class MixedContent(text: String?, val parts: List<ChatContent>) : TextContent(text)
