/*
 * Stand-in for the live server (the socket service that pushes a room's events), which can't be had
 * here: in-process rooms. A connection joins a room as a user; the room pushes JSON messages
 * {"t": type, "d": data} to every connection: "enter" / "exit" when users come and go, "chat" for
 * chat, "songs" when the queue changes, "song" when a song goes on stage and "live" with its stream,
 * "lm" / "lmsg" for link-mic, "seats" for the mic seats, "count" for the audience count; other
 * client messages are relayed, a sent "gift" with its details from the room's gift list.
 */
package liveserver

import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object LiveServer {
    private val gson = Gson()
    private val rooms = ConcurrentHashMap<Int, Room>()

    fun room(roomId: Int): Room = rooms.getOrPut(roomId) { Room() }

    class Room internal constructor() {
        /** Users present, in the API's wire keys ("userId", "userName", "userAvatar", "userLevel", "isAdmin"). */
        val users = CopyOnWriteArrayList<MutableMap<String, Any?>>()
        /** The song queue in the API's wire keys. */
        val songs = CopyOnWriteArrayList<Map<String, Any?>>()
        val chat = CopyOnWriteArrayList<Map<String, Any?>>()
        /** The mic seats ("seatId", "userId", "userName", "micStatus"); "lm" seats a user on the first free one or frees theirs. */
        val seats = CopyOnWriteArrayList<MutableMap<String, Any?>>()
        /** The gift list by gift id: a gift's name, icon and effect ("effect": its frame ids and zip "url"). */
        val gifts = ConcurrentHashMap<Int, Map<String, Any?>>()
        private val connections = CopyOnWriteArrayList<Connection>()

        /** Pushes a message to every connection of the room, or only to the users [to] when given. */
        fun push(type: String, data: Any?, to: Collection<String>? = null) {
            val text = gson.toJson(mapOf("t" to type, "d" to data))
            connections.filter { to == null || it.userId in to }.forEach { it.listener(text) }
        }

        fun connect(user: Map<String, Any?>, listener: (String) -> Unit): Connection {
            val connection = Connection(this, user["userId"].toString(), listener)
            connections += connection
            users.removeAll { it["userId"].toString() == connection.userId }
            users += user.toMutableMap()
            push("enter", user)
            push("count", users.size)
            push("seats", seats, listOf(connection.userId))
            return connection
        }

        internal fun seat(userId: String, on: Boolean) {
            val name = users.firstOrNull { it["userId"].toString() == userId }?.get("userName")
            seats.firstOrNull { it["userId"] == userId.takeUnless { on } }
                ?.putAll(mapOf("userId" to userId.takeIf { on }, "userName" to name.takeIf { on }, "micStatus" to if (on) 1 else 0))
            push("seats", seats)
        }

        internal fun close(connection: Connection) {
            if (!connections.remove(connection)) return
            users.removeAll { it["userId"].toString() == connection.userId }
            push("exit", connection.userId)
            push("count", users.size)
        }
    }

    class Connection internal constructor(private val room: Room, val userId: String, internal val listener: (String) -> Unit) {
        /**
         * A client message, relayed with its sender. Chat is kept; chat with targets ("to") goes only
         * to them and the sender.
         */
        fun send(type: String, data: Map<String, Any?>) {
            val message = data + ("from" to userId) + (data["giftId"] as? Int)?.let { room.gifts[it] }.orEmpty()
            val targets = (data["to"] as? List<*>)?.takeIf { it.isNotEmpty() }?.map { it.toString() }
            if (type == "chat" && targets == null) room.chat += message
            room.push(type, message, targets?.plus(userId))
            if (type == "lm") room.seat(data["userId"].toString(), data["on"] == true)
        }

        fun close() = room.close(this)
    }
}
