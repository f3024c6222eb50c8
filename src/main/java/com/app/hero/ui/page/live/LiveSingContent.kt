package com.app.hero.ui.page.live

import com.app.hero.model.LiveSong
import com.app.hero.ui.page.live.utils.LinkMicController
import com.app.hero.ui.page.live.utils.LinkMicState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** What the sing panel shows: nothing, a song not sung live (figure show), or a live song. */
sealed interface LiveSingContent {
    object None : LiveSingContent

    class FigureShow(song: LiveSong) : LiveSingContent, LiveSong by song

    /** A live song; state follows the room's current song, linkMic is the song's link-mic. */
    class Stream(val state: StateFlow<LiveSong?>, private val linkMic: LinkMicController?) : LiveSingContent, LinkMicSource {
        override fun linkMicState(): Flow<LinkMicState>? = linkMic?.state
    }

    interface LinkMicSource {
        fun linkMicState(): Flow<LinkMicState>?
    }
}
