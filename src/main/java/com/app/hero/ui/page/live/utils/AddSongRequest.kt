package com.app.hero.ui.page.live.utils

/** The page's add-song request. */
internal class AddSongRequest {
    data class SongItem(val songId: String?, val songType: Int)
}
