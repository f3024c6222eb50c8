package com.app.hero.ui.page.live

import com.google.gson.annotations.SerializedName

// 数据类
data class MenuItem(
    @SerializedName("t") val title: String = "",
    @SerializedName("u") val cmd: String = "",
    @SerializedName("i") val icon: String = ""
)
