package com.app.hero.model

/** Who a chat message comes from. */
enum class SenderType { USER, SYSTEM }
