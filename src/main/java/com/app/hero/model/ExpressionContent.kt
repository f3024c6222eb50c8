package com.app.hero.model

/** An expression (emoji picture); text is its code. */
class ExpressionContent(override val text: String?) : ChatContent()
