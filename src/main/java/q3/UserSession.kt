package q3

import account.AccountManager

/** The signed-in user of this run. */
class UserSession private constructor() {
    fun userId(): Long = AccountManager.currentUserId()

    companion object {
        val instance = UserSession()
    }
}
