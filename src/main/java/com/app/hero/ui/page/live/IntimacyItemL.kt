package com.app.hero.ui.page.live

import com.google.gson.annotations.SerializedName

/** A close relation of a member: the other user and the intimacy level. */
data class IntimacyItemL(
    @SerializedName("a") val userId: String = "",
    @SerializedName("b") val userName: String = "",
    @SerializedName("c") val userAvatar: String = "",
    @SerializedName("l") val level: Int = 0,
)
