package com.app.hero.ui.page.live

import com.google.gson.annotations.SerializedName

/** The configuration of one level (LevelCfg): its badge and text. */
data class LevelConfigItem(
    @SerializedName("l") val level: Int = 0,
    @SerializedName("i") val icon: String = "",
    @SerializedName("t") val intro: String = "",
)
