package com.app.hero.ui.page.live.utils

import api.HeroUrlEnum
import api.UrlUtils
import com.app.hero.ui.page.live.LevelCfg
import com.app.hero.ui.page.live.RoomConfig
import com.app.hero.ui.page.live.RoomInfo
import com.app.hero.repository.BaseRepository
import kotlinx.coroutines.flow.first
import network.QueryMap
import session.SessionManager

/** The room's data from the API: info, background, song queue, users and chat. */
internal class LiveRoomRepository(private val roomId: Int) : BaseRepository() {

    private suspend inline fun <reified T> get(url: HeroUrlEnum, crossinline params: QueryMap.() -> Unit = {}): T =
        request<T>(UrlUtils.getOptimisedUrl(url), QueryMap { put("room_id", roomId); params() }, forceNetwork = true).first()

    /** The room as the signed-in viewer sees it (collect: in their collection). */
    suspend fun roomInfo(): RoomInfo = get(HeroUrlEnum.ROOM_INFO) { put("cur_user_id", SessionManager.getInstance().getCurrentUserId()) }

    suspend fun roomBg(): RoomBgState = get(HeroUrlEnum.ROOM_BG)

    suspend fun config(): RoomConfig = get(HeroUrlEnum.ROOM_CONFIG)

    suspend fun levels(): LevelCfg = get(HeroUrlEnum.ROOM_LEVELS)

    suspend fun songs(): List<RoomSong> = get(HeroUrlEnum.ROOM_SONGS)

    /** op: remove, pin, move (to index) or switch (on stage); returns the queue after it. */
    suspend fun songOp(op: String, iid: Long, index: Long = 0): List<RoomSong> =
        get(HeroUrlEnum.ROOM_SONG_OP) { put("op", op); put("iid", iid); put("index", index) }

    suspend fun users(): List<LiveUserInfo> = get(HeroUrlEnum.ROOM_USERS)

    suspend fun chat(): List<LiveMsg> = get(HeroUrlEnum.ROOM_CHAT)
}
