package com.app.hero.ui.page.live.utils

import com.app.hero.model.LiveSong

/** An AIQA song of the queue (songType 8) as the game's resource. */
class AIQASong(song: LiveSong) : AIQAWebRes, LiveSong by song {
    override val aiqaType: Int get() = songType
    override val hostId: Long get() = uid
}
