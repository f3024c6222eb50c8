package com.app.hero.ui.page.live.song

/** A song of the AI Q&A game. */
data class SongAIQA(
    val songId: String,
    val songName: String? = null,
    val singers: String? = null,
    val icon: String? = null,
    val webZipUrl: String? = null,
    val webHomeLinkUrl: String? = null,
    val mp3PathOrUrl: String? = null,
    val lyricsPathOrUrl: String? = null,
    val albumImgUrl: String? = null,
    val lyricsAddress: String? = null,
    val company: String? = null,
    val has_sing_url: Int = 0,
    val singMode: Int = 0,
    val mediaType: String? = null,
    val callModeFlag: Int = 0,
    val volumeLevel: Int = 0,
    val lyricType: Int = 0,
    val difficulty: Int = 0,
    val keyShift: Int = 0,
    val scoreText: String? = null,
    val recordId: String? = null,
)
