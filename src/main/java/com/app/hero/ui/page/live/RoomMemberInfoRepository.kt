/*
 * Fetches one room member's info as a Flow through the inherited request helper, unencrypted with
 * a 30-second timeout, and tags each result with the requested user id.
 */
package com.app.hero.ui.page.live

import com.app.hero.repository.BaseRepository
import network.QueryMap
import network.RequestConfig
import com.app.hero.repository.RemoteRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import api.HeroUrlEnum
import api.UrlUtils

class RoomMemberInfoRepository : BaseRepository() {
    
    /**
     * forceNetwork may be null and is passed unchanged to request.
     */
    fun getRoomMemberInfo(roomId: Int, loginId: String, userId: String, forceNetwork: Boolean?): Flow<RoomMemberInfo> {
        val url = UrlUtils.getOptimisedUrl(HeroUrlEnum.GET_ROOM_MEMBER_INFO)
        val params = QueryMap {
            put("cur_user_id", loginId)
            put("user_id", userId)
            put("room_id", roomId)
        }
        val timeout = RequestConfig.timeoutSeconds(30)
        val encryption = RemoteRepository.Encryption.UNENCRYPTED


        // Every emitted item gets the userId argument.
        return request<RoomMemberInfo>(url, params, timeout, forceNetwork, encryption).onEach {c ->
            c.userId = userId
        }
    }

}
