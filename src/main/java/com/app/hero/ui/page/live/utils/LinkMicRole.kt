package com.app.hero.ui.page.live.utils

/** The signed-in user's part in a song's link-mic. */
enum class LinkMicRole { None, Requester, Initiator, Participator }
