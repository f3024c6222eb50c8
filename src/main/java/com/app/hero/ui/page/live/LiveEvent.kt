/*
 * Events sent from the live page's UI, covering chat, room actions, panels, following, room info
 * and link-mic. Data classes compare by value, while plain classes such as SetText, ShowSong and
 * RunCallback compare by identity. Singleton objects carry no payload. Link-mic events share a
 * nested sealed subtype so they can be handled together.
 */
package com.app.hero.ui.page.live

import com.app.hero.model.MemberInfo
import entity.SongItem
import entity.ItemList

sealed interface LiveEvent {
    data class SendMsg(val msg: String) : LiveEvent

    /**
     * Plain class, so two SetText events with the same text are not equal.
     */
    class SetText(val text: String) : LiveEvent

    data class TagUser(val info: MemberInfo) : LiveEvent

    object Leave : LiveEvent
    data class Reconnect(val roomId: Int) : LiveEvent
    object Pause: LiveEvent

    object ChatStart : LiveEvent
    object ChatEnd: LiveEvent

    object ShowSing : LiveEvent
    object ShowGift: LiveEvent
    object ShowRank : LiveEvent
    object ShowShare : LiveEvent
    object ShowStart: LiveEvent
    object ShowResume : LiveEvent
    object ShowPause : LiveEvent
    object ShowEnd : LiveEvent
    class ShowSong(val song: SongItem?) : LiveEvent
    /**
     * The callback may be null.
     */
    class RunCallback(val callback: (() -> Unit)?) : LiveEvent
    class FollowUser(val userId: Long): LiveEvent

    data class LiveInfoUpdated(val info: ItemList): LiveEvent

    /**
     * Extends LiveEvent, so a when over LiveEvent can match every link-mic event in one branch.
     */
    sealed interface LinkMicEvent: LiveEvent

    data class LmSwitch(val lmOn: Boolean): LinkMicEvent
    object LinkMicOpen: LinkMicEvent
    data class LmAccept(val userId: Long): LinkMicEvent
    data class LmExit(val userId: Long): LinkMicEvent
    data class LmMute(val allMute: Boolean, val mute: Boolean): LinkMicEvent
    object LinkMicClose: LinkMicEvent
}
