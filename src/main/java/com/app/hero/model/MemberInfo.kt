package com.app.hero.model

/** A member's card data. */
interface MemberInfo {
    var userId: String
    val userName: String
    val userAvatar: String
}
