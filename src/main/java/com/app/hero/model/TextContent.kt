package com.app.hero.model

/** Plain chat text. */
open class TextContent(override val text: String?) : ChatContent()
