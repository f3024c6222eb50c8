package com.app.hero.ui.page.live

import com.google.gson.annotations.SerializedName as FieldName

//装饰
data class RoomDecorate(
    //房间资源
    @FieldName("room_bg") val roomBg: RoomBgInfo? = null,
    val stageBgId: Int? = null,
    //主麦位背景
    @FieldName("hostBgId") val hostMicStageBgId: Int? = null,
)
