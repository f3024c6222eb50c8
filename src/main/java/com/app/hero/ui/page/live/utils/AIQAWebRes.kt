package com.app.hero.ui.page.live.utils

import api.HeroUrlEnum
import api.UrlUtils

/**
 * What the AIQA web view shows: a room's game or an AIQA song (AIQASong). Both name their game
 * package on the API server and the remote page used when the package can't be had.
 */
interface AIQAWebRes {
    /** Game type: one of the room's RoomInfo.aiqaTypes, or an AIQA song's songType. */
    val aiqaType: Int

    /** The user the game plays for: the room owner for a game, the singer for a song. */
    val hostId: Long

    val resName: String get() = "aiqa_$aiqaType"
    val resource: String get() = UrlUtils.getOptimisedUrl(HeroUrlEnum.AIQA_PACKAGE) + "?type=$aiqaType"
    val url: String get() = UrlUtils.getOptimisedUrl(HeroUrlEnum.AIQA_PAGE) + "?type=$aiqaType"
    val loadingUrl: String get() = "file:///android_asset/aiqa/loading.html"
    val index: String get() = "index"
    val cacheName: String get() = "aiqa/$resName"

    data class Game(override val aiqaType: Int, override val hostId: Long) : AIQAWebRes
}
