package com.app.hero.ui.page.live.utils

/** Who a user id stands for in chat. */
data class Identity(val id: String, val name: String) {
    companion object {
        val GuestUser = Identity("-1", "Guest")
    }
}
