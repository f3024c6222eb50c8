package com.app.hero.model

object SongUtils {
    /** LiveSong.mediaType of an accompaniment-only track (no lead vocal). */
    const val MEDIA_INSTRUMENTAL = 1

    fun isInstrumental(song: LiveSong): Boolean = song.mediaType == MEDIA_INSTRUMENTAL
}
