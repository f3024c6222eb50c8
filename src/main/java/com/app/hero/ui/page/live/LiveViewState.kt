/*
 * Immutable state for the live page that mixes plain snapshot fields with long-lived flows. Flow
 * fields have no defaults, so the constructor must supply them, while plain fields start empty or
 * null. Because it is a data class, copy() changes plain fields and reuses the same flow
 * references. The current song is worked out from singContent on each read.
 */
package com.app.hero.ui.page.live

import com.app.hero.model.LiveSong
import com.app.hero.model.LiveUser
import com.app.hero.model.MemberInfo
import com.app.hero.ui.page.live.audience.ChatMsgItem
import com.app.hero.ui.page.live.utils.LiveBurst
import com.app.hero.ui.page.live.utils.LiveCallback
import com.app.hero.ui.page.live.utils.LiveGift
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import resource.Resource

data class LiveViewState(
    // ui
    val gesturesEnabled: Boolean = false,
    val userCount: StateFlow<Int>,
    val songCount: Flow<Int>,
    val publicChatMsg: Flow<Resource<ChatMsgItem>>,
    val privateChatUnread: Flow<Boolean>,
    val liveGift: SharedFlow<LiveGift>,
    val roomReward: StateFlow<RoomReward?>,

    val roomADPointInfo: RoomADPointInfo? = null,
    val liveCallback: SharedFlow<LiveCallback>,
    val userPreview: StateFlow<List<LiveUser>>,
    val roomStageBG: RoomStageBG? = null, // 麦位的背景

    // UI_LINK_MIC
    val singContent: LiveSingContent = LiveSingContent.None,
    val liveUser: MemberInfo? = null,
    val livePosition: StateFlow<Float>,
    //进入唱歌时长
    val liveDuration : StateFlow<Float>,
    // 房间爆音
    val liveBurst : Flow<LiveBurst?>,
) {
    /**
     * Custom getter, so the value is recomputed from singContent on every access and is not
     * stored.
     */
    val currentSong: LiveSong?
        get() = when (val l = singContent) {
            is LiveSingContent.FigureShow -> l
            is LiveSingContent.Stream -> l.state.value
            LiveSingContent.None -> null
        }
}
