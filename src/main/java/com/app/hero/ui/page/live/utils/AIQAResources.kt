package com.app.hero.ui.page.live.utils

/** The room values the AIQA replies read: the mic (voice) volume and a level's badge. */
internal class AIQAResources(private val room: LiveRoomController) {
    class Level(private val url: String) {
        fun getUrl() = url
    }

    fun getVolume() = room.getVoiceVolume()

    fun getLevel(level: Int) = Level(room.getLevelInfo(level)?.url.orEmpty())
}
