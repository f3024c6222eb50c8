package account

import session.SessionManager

/** The signed-in account: the session's user (0 while none is signed in). */
object AccountManager {
    fun currentUserId(): Long = SessionManager.getInstance().getCurrentUserId().toLongOrNull() ?: 0L

    fun isSelf(id: Long): Boolean = id == currentUserId()
}
