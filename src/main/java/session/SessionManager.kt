/*
 * Keeps one process-wide session, reached through getInstance. signIn replaces the current user id
 * and session key and records that user's name and avatar under the id, which the getters read
 * back. Earlier users' entries stay in the maps, so their names and avatars remain readable.
 */
package session

import java.util.concurrent.ConcurrentHashMap

/** The signed-in user's session: user id, session key, name and avatar. */
class SessionManager private constructor() {
    @Volatile
    private var userId = ""

    @Volatile
    private var sessionKey = ""
    /**
     * Name and avatar keyed by user id; concurrent maps, so they can be read from other threads
     * without a lock.
     */
    private val names = ConcurrentHashMap<String, String>()
    private val avatars = ConcurrentHashMap<String, String>()

    fun signIn(userId: String, sessionKey: String, userName: String, userAvatar: String) {
        this.userId = userId
        this.sessionKey = sessionKey
        names[userId] = userName
        avatars[userId] = userAvatar
    }

    fun getCurrentUserId(): String = userId

    fun getSessionKey(): String = sessionKey

    fun getUserName(userId: String): String? = names[userId]

    fun getUserAvatar(userId: String): String? = avatars[userId]

    companion object {
        private val instance = SessionManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
