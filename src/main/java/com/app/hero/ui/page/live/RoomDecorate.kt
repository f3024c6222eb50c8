package com.app.hero.ui.page.live

import com.google.gson.annotations.SerializedName

//装饰
data class RoomDecorate(
    //房间资源
    @SerializedName("room_bg") val roomBg: RoomBgInfo? = null,
    val stageBgId: Int? = null,
    //主麦位背景
    @SerializedName("hostBgId") val hostMicStageBgId: Int? = null,
)
