/* Part of the API server stand-in (ApiServer.kt): members, follow / blacklist relations, resource files. */
package apiserver

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Follow and blacklist pairs (viewer id to member id), shared by the member info and relation routes. */
internal val follows: MutableSet<Pair<String, String>> = ConcurrentHashMap.newKeySet()
internal val blacklist: MutableSet<Pair<String, String>> = ConcurrentHashMap.newKeySet()

// Members by id, in the API's wire keys; "fs" / "fb" are the figure card's time slots.
internal val members = mapOf(
    "1001" to mapOf(
        "b" to "Ayla", "a" to "/avatar/1001.png", "c" to 2, "d" to 12, "h" to "Sings every night",
        "j" to 320, "at" to 15, "ac" to "/level/12.png", "af" to 5,
        "fi1" to "/figure/1001_day.png", "fi2" to "/figure/1001_day.webp", "fi3" to "1", "fi4" to "2",
        "fs" to listOf(mapOf("a1" to "/figure/1001_night.png", "a2" to "20:00", "a3" to "05:59")),
        "fb" to listOf(mapOf("a1" to "/figure/1001_night.webp", "a2" to 2, "a3" to 3, "a4" to "20:00", "a5" to "05:59")),
    ),
    "1002" to mapOf("b" to "Bram", "a" to "/avatar/1002.png", "c" to 1, "d" to 3, "ac" to "/level/3.png"),
)

// Resource files served raw under /res/; the stage effect holds frame set 7: two frames, large and small.
private val resources = mapOf(
    "gift_rose.svga" to "svga:gift_rose".toByteArray(),
    "effect_stage.zip" to ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            for (size in listOf("large", "small")) repeat(2) { zip.putNextEntry(ZipEntry("7/$size/$it.webp")); zip.write("webp:$size$it".toByteArray()) }
        }
    }.toByteArray(),
    "anim_enter.webp" to "webp:anim_enter".toByteArray(),
)

internal fun installDataRoutes() {
    ApiServer.route("/member/info") { call ->
        val viewer = call.param("cur_user_id")
        val user = call.param("user_id")
        val member = members[user] ?: throw ApiError(3, "no member $user")
        member + ("g" to if (viewer to user in follows) 1 else 0)
    }
    ApiServer.route("/relation/attention") { call ->
        val pair = call.param("cur_user_id") to call.param("user_id")
        val on = call.param("attention") == "1"
        if (on) follows.add(pair) else follows.remove(pair)
        mapOf("attention" to if (on) 1 else 0, "message" to if (on) "Followed" else "Unfollowed")
    }
    ApiServer.route("/relation/blacklist/add") { call ->
        blacklist.add(call.param("cur_user_id") to call.param("user_id"))
        mapOf("message" to "Added to blacklist")
    }
    ApiServer.route("/relation/blacklist/del") { call ->
        blacklist.remove(call.param("cur_user_id") to call.param("user_id"))
        mapOf("message" to "Removed from blacklist")
    }
    resources.forEach { (name, content) -> ApiServer.route("/res/$name") { content } }
}
