/*
 * Adds a user to, or removes a user from, the signed-in user's blacklist. Both ids are sent as
 * query parameters to the matching endpoint. forceNetwork makes every call go to the server rather
 * than reuse a kept reply.
 */
package z8

import api.HeroUrlEnum
import api.UrlUtils
import com.app.hero.repository.BaseRepository
import kotlinx.coroutines.flow.Flow
import network.ActionResult
import network.QueryMap

// Blacklist calls; each emits the server's answer (its message is shown to the user).
class UserRelationRepository : BaseRepository() {

    fun addBlacklist(loginId: String, userId: String): Flow<ActionResult> =
        relation(HeroUrlEnum.ADD_BLACKLIST, loginId, userId)

    fun delBlacklist(loginId: String, userId: String): Flow<ActionResult> =
        relation(HeroUrlEnum.DEL_BLACKLIST, loginId, userId)

    /**
     * cur_user_id is the acting user and user_id is the user being listed.
     */
    private fun relation(url: HeroUrlEnum, loginId: String, userId: String) =
        request<ActionResult>(UrlUtils.getOptimisedUrl(url), QueryMap {
            put("cur_user_id", loginId)
            put("user_id", userId)
        }, forceNetwork = true)
}
