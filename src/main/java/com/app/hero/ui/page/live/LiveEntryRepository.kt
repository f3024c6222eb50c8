package com.app.hero.ui.page.live

import api.HeroUrlEnum
import api.UrlUtils
import com.app.hero.repository.BaseRepository
import kotlinx.coroutines.flow.first
import network.QueryMap
import session.SessionManager

/** What the live page asks of the API before the room shows: the entry checks and the fee payment. */
class LiveEntryRepository(private val roomId: Int) : BaseRepository() {

    /** A room's entry: its password, its fee and its ad corner (each null when the room has none). */
    data class Entry(val password: String? = null, val fee: EnterRoomResult? = null, val ad: RoomADPointInfo? = null)

    private fun params() = QueryMap {
        put("room_id", roomId)
        put("cur_user_id", SessionManager.getInstance().getCurrentUserId())
    }

    suspend fun enter(): Entry = request<Entry>(UrlUtils.getOptimisedUrl(HeroUrlEnum.ROOM_ENTER), params(), forceNetwork = true).first()

    /** Pays the room's fee; an unpaid answer throws. */
    suspend fun pay(): Entry = request<Entry>(UrlUtils.getOptimisedUrl(HeroUrlEnum.ROOM_PAY), params(), forceNetwork = true).first()
}
