/*
 * Gson-mapped ad picture entry holding a path and an order.
 */
package com.app.hero.ui.page.live

import com.google.gson.annotations.SerializedName

data class RoomADPic(
    @SerializedName("b") val path: String = "",
    @SerializedName("c") val order: String = ""
)
