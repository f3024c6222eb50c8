package com.app.hero.ui.page.live.utils

import com.app.hero.model.Live
import com.app.hero.model.LiveSong
import com.app.hero.model.LiveUser
import com.app.hero.model.MediaResource
import com.app.hero.model.MemberInfo
import com.app.hero.model.SongLive
import com.app.hero.ui.page.live.LiveEvent
import com.app.hero.ui.page.live.RoomInfo
import com.app.hero.ui.page.live.RoomConfig
import com.app.hero.ui.page.live.audience.ChatMsgItem
import com.app.hero.ui.page.live.song.SongAIQA
import entity.GiftMessageEntity
import seat.MicSeat
import giftdata.GiftData
import gift.GiftInfo
import gift.GiftResult
import resource.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import t7.RoomMessage

/**
 * Single entry point for a live room that inherits the session, queue, countdown, message, user,
 * gift and playback contracts, so an implementation must satisfy all of them.
 */
interface LiveRoomController : LiveRoomApi, androidx.lifecycle.LifecycleEventObserver, LiveSessionApi, LiveQueueApi, LiveCountdownApi,
    LiveMessageSource, LiveUserApi, LiveGiftApi, AudioPlayback {

    fun selectUser(userId: Long)

    /**
     * May return null when no song matches iid.
     */
    fun findSong(iid: Long): LiveSong?

    val playerStatus: StateFlow<PlayerStatus>

    val errors: SharedFlow<Throwable>

    fun release(force: Boolean = false)

    suspend fun getUser(id: Long): LiveUser

    fun removeSong(iid: Long)

    fun setHighDefinition(hd: Boolean)

    /**
     * Defaults to descending order because asc is false, and every item arrives wrapped in a
     * Resource.
     */
    fun priorityList(iid: Long, asc: Boolean = false): Flow<Resource<LiveUser>>

    fun refresh()

    suspend fun getCurrentPosition(accurate: Boolean = false): Float

    fun loadResource(resource: MediaResource)

    val live: StateFlow<Live>

    fun pinSong(iid: Long)

    fun moveSong(iid: Long, index: Long)

    fun stop()

    fun watchUser(scope: CoroutineScope, userId: Long)

    val currentSong: StateFlow<LiveCurrentSong>

    fun clearCurrentSong()

    val audienceCount: Flow<Int>

    fun exit()

    fun songCount(iid: Long): Flow<Int>

    val duration: Float

    fun preload(list: List<String>)

    fun enter()

    fun onResult(result: LiveResult)

    suspend fun switchSong(target: LiveSong)

    val roomInfo: StateFlow<RoomInfo>

    suspend fun loadText(): String

    fun updateSongLive(info: SongLive)

    val countdown: CountdownSource

    suspend fun updateUser(id: Long, data: GiftData): LiveUser

    val queueCount: Flow<Int>

    val songs: Flow<List<LiveSong>>

    val events: SharedFlow<LiveEvent>

    /**
     * Callers that pass no limit get a limit of 5.
     */
    fun userPreview(limit: Int = 5): Flow<List<LiveUser>>

    fun applyConfig(cfg: RoomConfig)

    suspend fun hasUser(id: Long): Boolean

    suspend fun sendText(text: String)

    /** Sends [msg] to the room through the live server as a room message, not as chat. */
    fun sendRoomMessage(msg: RoomMessage)

    val giftCount: Flow<Int>

    /** Gifts sent in the room, once their files are loaded. */
    val gifts: SharedFlow<LiveGift>

    /** What the room shows of each of those gifts: its message, then its effect if it has one. */
    val giftMessages: SharedFlow<GiftMessageEntity>

    /** The room's mic seats as the live server reports them. */
    val seats: StateFlow<List<MicSeat>>

    /**
     * Takes a String user id, while selectUser and watchUser take a Long.
     */
    fun isUserQueued(userId: String): Flow<Boolean>

    fun findSongByUser(userId: String): LiveSong?

    suspend fun sendGift(target: MemberInfo, giftInfo: GiftInfo, count: Int, result: GiftResult)

    fun chatMessages(scope: CoroutineScope): Flow<Resource<ChatMsgItem>>

    val notices: SharedFlow<LiveNotice>

    fun updateRoomInfo(info: RoomInfo)

    // What the bottom sheet and the AIQA game call.
    val roomId: Int
    fun observeCurrentSong(): StateFlow<LiveSong?>
    fun observeRoomBg(): StateFlow<RoomBgState?>
    fun updateBlacklist(userId: String, isCancel: Boolean)

    fun getVolume(): Float
    fun setVolume(value: Float)
    fun getSpeed(): Float
    fun setSpeed(value: Float)
    fun getPitch(): Float
    fun setLevel(value: Float)
    fun getReverb(): Float
    fun setReverb(value: Float)
    fun getEcho(): Float
    fun setEcho(value: Float)
    fun getTreble(): Float
    fun setTreble(value: Float)
    fun setBass(value: Float)
    fun getVoiceVolume(): Float
    fun setVoiceVolume(value: Float)
    val key: Float
    fun setKey(value: Int)
    fun isMicMuted(): Boolean
    fun setMicMuted(muted: Boolean)
    /** Switches the room background's mixer on or off; flags 1 also shows or hides its slider. */
    fun setSwitches(on: Boolean, flags: Long)

    fun readyFlow(): StateFlow<Boolean>
    fun setAIQAActive(active: Boolean)
    fun setSpeechRecognizing(recognizing: Boolean)
    fun showSongAIQA(webView: AIQAWebView, song: SongAIQA)

    /** The text the user typed for the AIQA game's input request goes back to the game. */
    fun sendInputText(text: String)
    fun startExternalSource(sampleRate: Int, channelCount: Int, duration: Float, fadeInDur: Float, fadeOutDur: Float, mixToRemote: Boolean)
    fun stopExternalSource(fadeOut: Float)

    // What the AIQA game's page asks of the room.
    fun getAccompVolume(): Float
    fun setAccompVolume(volume: Float)
    fun setMicVolume(volume: Float)
    fun getCurrentQueueSize(): Int
    fun sendChatMessage(text: String, userIds: List<Long>, alert: Boolean)
    fun acceptJoinMic(userId: Long)
    fun removeFromMic(userId: Long)

    /** The open AIQA game's page, for the live page to show; null while none is open. */
    val aiqaWebView: StateFlow<AIQAWebView?>

    /** The current song's link-mic controller; null without a current song. */
    val linkMicController: StateFlow<LinkMicController?>
}
