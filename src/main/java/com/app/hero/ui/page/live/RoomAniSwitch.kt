/*
 * Exposes whether gift and car animations are off; a value of 0 means off.
 */
package com.app.hero.ui.page.live

import com.google.gson.annotations.SerializedName

/**
 * 动画开关
 */
data class RoomAniSwitch(
    @SerializedName("room_gift") private val gift: Int = 0,
    @SerializedName("room_car") private val car: Int = 0
) {
    val isGiftOff get() = gift == 0
    val isCarOff get() = car == 0
}
