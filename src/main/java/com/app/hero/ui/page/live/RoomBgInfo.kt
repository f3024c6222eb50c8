package com.app.hero.ui.page.live

/** The room's background picture and its id. */
data class RoomBgInfo(val url: String = "", val id: Int = 0)
