/*
 * Gson-mapped ad corner-badge settings whose getters normalize the raw interval values.
 */
package com.app.hero.ui.page.live

import com.app.hero.model.BaseMemberInfo
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 直播间广告角标配置
 */
data class RoomADPointInfo(
    @SerializedName("a") val imgRoot: String = "",
    @SerializedName("b") private val _interval: Int = 0,
    @SerializedName("c") val picArray: List<RoomADPic> = emptyList(),
    @SerializedName("d") private val _showInterval: Int = 0,
    @SerializedName("e") private val _showDuration: Int = 0,
    @Expose(serialize = false, deserialize = false) val isVisible: Boolean = true
) : BaseMemberInfo() {

    /**
     * Clamped to a floor of 1000, so 0 gives 1000 and 1500 stays 1500.
     */
    fun getIntervalMillis(): Int = _interval.coerceAtLeast(1000)
    /**
     * Seconds converted to milliseconds, for example 5 gives 5000; zero or negative gives null.
     */
    fun getShowDurationMillis(): Long? = _showDuration.takeIf { it > 0 }?.times(1000L)
    fun getShowIntervalMillis(): Long? = _showInterval.takeIf { it > 0 }?.times(1000L)
}
