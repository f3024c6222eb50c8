/* Part of the API server stand-in (ApiServer.kt): the bottom sheet's member profile and room collecting. */
package apiserver

import java.util.concurrent.ConcurrentHashMap

/** Rooms collected by each viewer (viewer id to room id). */
internal val collectedRooms: MutableSet<Pair<String, String>> = ConcurrentHashMap.newKeySet()

internal fun installSheetRoutes() {
    ApiServer.route("/member/profile") { call ->
        val user = call.param("user_id")
        val member = members[user] ?: throw ApiError(3, "no member $user")
        mapOf("user_id" to user, "user_name" to member["b"], "fans_count" to (member["j"] ?: 0))
    }
    ApiServer.route("/room/collect") { call ->
        val pair = call.param("cur_user_id") to call.param("room_id")
        val on = call.param("collect") == "1"
        if (on) collectedRooms.add(pair) else collectedRooms.remove(pair)
        mapOf("collect" to if (on) 1 else 0)
    }
}
