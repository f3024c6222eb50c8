package com.app.hero.model

import com.app.hero.ui.page.live.utils.LiveGift

/** A gift sent in the chat. */
class GiftContent(override val text: String?, val gift: LiveGift) : ChatContent()
