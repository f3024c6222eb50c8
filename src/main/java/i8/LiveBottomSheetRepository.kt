/*
 * Each method builds a QueryMap for one endpoint and returns the request's Flow; the two action
 * calls pass forceNetwork = true, while the profile fetch uses the request's default.
 */
package i8

import api.HeroUrlEnum
import api.UrlUtils
import com.app.hero.repository.BaseRepository
import kotlinx.coroutines.flow.Flow
import network.ActionResult
import network.QueryMap

/** The bottom sheet's calls: the owner's profile, collecting the room, following a member. */
class LiveBottomSheetRepository : BaseRepository() {

    fun getMemberProfile(userId: String): Flow<MemberProfile> =
        request(UrlUtils.getOptimisedUrl(HeroUrlEnum.GET_MEMBER_PROFILE), QueryMap { put("user_id", userId) })

    fun collectRoom(roomId: Int, loginId: String, isCollect: Boolean): Flow<ActionResult> =
        request(UrlUtils.getOptimisedUrl(HeroUrlEnum.COLLECT_ROOM), QueryMap {
            put("cur_user_id", loginId)
            put("room_id", roomId)
            // Booleans go out as 1 or 0, because QueryMap stores every value as its toString text.
            put("collect", if (isCollect) 1 else 0)
        }, forceNetwork = true)

    /**
     * loginId is the acting user, and userId is the user who is followed or unfollowed.
     */
    fun setAttention(loginId: String, userId: String, attention: Boolean): Flow<ActionResult> =
        request(UrlUtils.getOptimisedUrl(HeroUrlEnum.SET_ATTENTION), QueryMap {
            put("cur_user_id", loginId)
            put("user_id", userId)
            put("attention", if (attention) 1 else 0)
        }, forceNetwork = true)
}
