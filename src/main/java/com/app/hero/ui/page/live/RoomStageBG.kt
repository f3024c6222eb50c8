package com.app.hero.ui.page.live

/** The background picture of the room's mic seats (RoomDecorate.stageBgId). */
data class RoomStageBG(val id: Int = 0, val url: String = "")
