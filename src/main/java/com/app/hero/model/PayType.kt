package com.app.hero.model

import com.google.gson.annotations.SerializedName

/** The currency a fee is paid in. */
enum class PayType {
    @SerializedName("1") COIN,
    @SerializedName("2") DIAMOND,
}
