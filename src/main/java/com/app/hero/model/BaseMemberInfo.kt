package com.app.hero.model

import com.google.gson.annotations.SerializedName

/** Base of the API's data objects: the reply code ("o", 0 = ok) and message ("m") they came with. */
open class BaseMemberInfo {
    @SerializedName("o")
    private val code: Int = 0

    @SerializedName("m")
    private val message: String = ""

    open fun getCode(): Int = code

    open fun getMessage(): String = message
}
