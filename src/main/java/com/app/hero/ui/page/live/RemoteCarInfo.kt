/*
 * Gson-mapped car record with short JSON keys, plus a derived owner flag.
 */
package com.app.hero.ui.page.live

import com.google.gson.annotations.SerializedName

/**
 * 车信息
 */
data class RemoteCarInfo(
    @SerializedName("n") val name: String? = null,
    @SerializedName("m") val url: String = "",
    @SerializedName("i") val id:String? = null,
    @SerializedName("ucg") val selfCar:Int = 0,
    @SerializedName("v") val carSpTime: Long = 0,
    @SerializedName("t") val carCurrTime: Long = 0
){
    /**
     * True only when selfCar is exactly 1.
     */
    val isSelfCar:Boolean
        get() = 1 == selfCar
}
