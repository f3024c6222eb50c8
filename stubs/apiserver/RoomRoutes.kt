/* Part of the API server stand-in (ApiServer.kt): a room's info, settings, levels, song queue, users and chat. */
package apiserver

import kotlin.concurrent.thread
import liveserver.LiveServer

private fun roomInfo(roomId: Int) = mapOf(
    "roomId" to roomId, "roomName" to "Room $roomId", "roomCover" to "/room/$roomId.png",
    "roomNotice" to "Welcome to room $roomId, sing along!", "ownerId" to "1001", "ownerName" to "Ayla",
    "adminIds" to listOf("1002"), "micCount" to 8, "shareTemplate" to "Come and sing in \$room_name\$ (\$room_id\$)",
    "webUrl" to "/room/$roomId/web", "aiqaTypes" to "7,8", "aniSwitch" to mapOf("room_gift" to 1, "room_car" to 1),
)

/** The settings menu: the managers' Settings opens their admin panel (flag); Report, for the others, opens the report page. */
private fun config() = mapOf(
    "items" to mapOf(
        "configItems" to listOf(
            mapOf("key" to "liveHouseSet", "title" to "Settings", "cmd" to "flag"),
            mapOf("key" to "liveHouseReport", "title" to "Report", "cmd" to System.getProperty(ApiServer.BASE_URL_PROPERTY) + "/room/report"),
            mapOf("key" to "share", "title" to "Share", "cmd" to "share"),
            mapOf("key" to "effects", "title" to "Effects", "cmd" to "effects"),
            mapOf("key" to "collect", "title" to "Favourite", "cmd" to "cancelCollect"),
        ),
    ),
)

private val levels = mapOf("cfg" to (1..20).associateWith { mapOf("l" to it, "i" to "/level/$it.png", "t" to "Level $it") })

/** The room's stand-in state, filled with two users (Ayla has a car), two songs, eight seats and a gift the first time it is asked for. */
private fun room(call: ApiCall): LiveServer.Room {
    val room = LiveServer.room(call.param("room_id").toInt())
    synchronized(room) {
        if (room.users.isEmpty() && room.songs.isEmpty()) {
            val res = System.getProperty(ApiServer.BASE_URL_PROPERTY) + "/res/"
            room.users += mutableMapOf<String, Any?>("userId" to 1001, "userName" to "Ayla", "userLevel" to 12, "isAdmin" to true,
                "car" to mapOf("n" to "Roadster", "i" to "7", "m" to res + "anim_enter.webp"))
            (1..8).forEach { room.seats += mutableMapOf<String, Any?>("seatId" to it) }
            room.seats[0] += mapOf("userId" to "1001", "userName" to "Ayla", "micStatus" to 1)
            room.gifts[1] = mapOf("giftName" to "Rose", "giftIcon" to res + "gift_rose.svga", "effectType" to 1,
                "effect" to mapOf("url" to res + "effect_stage.zip", "giftId" to 1, "grade" to 2, "price" to 9.9, "largeIndexFrameId" to 7, "smallIndexFrameId" to 7))
            room.users += mutableMapOf<String, Any?>("userId" to 1002, "userName" to "Bram", "userLevel" to 3)
            room.songs += song(1, "s100", "Moon River", "1001", "Ayla", 180) + ("challenge" to mapOf("roomInfo" to "Time", "seatCount" to 60, "micCount" to 30)) +
                // Song 1 has link-mic: up to 2 users, switched on.
                mapOf("lmMaxCount" to 2, "lmOn" to true)
            room.songs += song(2, "s200", "Yesterday", "1002", "Bram", 125) + ("challenge" to mapOf("roomInfo" to "GiftPercent", "seatCount" to 80, "micCount" to 3))
        }
    }
    return room
}

private fun song(iid: Long, songId: String, name: String, userId: String, userName: String, duration: Int) = mapOf(
    "queueId" to iid, "songId" to songId, "songName" to name, "userId" to userId, "userName" to userName,
    "duration" to duration, "live" to true, "mp3Url" to "/res/$songId.mp3", "lyricUrl" to "/res/$songId.lrc",
)

internal fun installRoomRoutes() {
    ApiServer.route("/room/info") { call ->
        room(call)
        val roomId = call.param("room_id")
        // collect: 1 when the viewer has the room in their collection
        roomInfo(roomId.toInt()) + ("collect" to if ((call.params["cur_user_id"] to roomId) in collectedRooms) 1 else 0)
    }
    ApiServer.route("/room/config") { config() }
    ApiServer.route("/room/report") { "<html><body><h1>Report this room</h1><p>Tell us what is wrong.</p></body></html>".toByteArray() }
    ApiServer.route("/room/levels") { levels }
    ApiServer.route("/room/bg") { mapOf("enabled" to true, "visible" to true, "alpha" to 0.6) }
    ApiServer.route("/room/songs") { call -> room(call).songs }
    ApiServer.route("/room/users") { call -> room(call).users }
    ApiServer.route("/room/chat") { call -> room(call).chat.mapNotNull { it["msg"] } }
    // An FLV stream with its header only (audio and video flagged, no tags yet).
    ApiServer.route("/live/stream.flv") { byteArrayOf(0x46, 0x4C, 0x56, 1, 5, 0, 0, 0, 9, 0, 0, 0, 0) }
    // remove / pin (to the top) / move (to index) / switch (on stage); every connection gets the new queue.
    ApiServer.route("/room/song/op") { call ->
        val room = room(call)
        val iid = call.param("iid").toLong()
        synchronized(room) {
            val song = room.songs.firstOrNull { (it["queueId"] as Number).toLong() == iid } ?: throw ApiError(3, "no song $iid")
            room.songs.remove(song)
            when (call.param("op")) {
                "pin" -> room.songs.add(0, song)
                "move" -> room.songs.add(call.param("index").toInt().coerceIn(0, room.songs.size), song)
                "switch" -> {
                    room.push("song", song)
                    // The singer's stream, over RTMP (the RtmpDataSource stand-in reads it over HTTP), starts 3 s later.
                    val stream = System.getProperty(ApiServer.BASE_URL_PROPERTY).replaceFirst("http", "rtmp") + "/live/stream.flv"
                    thread(isDaemon = true) { Thread.sleep(3000); room.push("live", mapOf("iid" to iid, "streamUrl" to stream)) }
                }
                "remove" -> Unit
                else -> { room.songs.add(song); throw ApiError(2, "bad op") }
            }
        }
        room.push("songs", room.songs)
        room.songs
    }
}
