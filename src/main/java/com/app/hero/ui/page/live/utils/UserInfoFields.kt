package com.app.hero.ui.page.live.utils

/** The user-info reply fields: the profile message's name in InformHandler. */
internal typealias UserInfoFields = UserProfileMessage
