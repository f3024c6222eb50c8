/*
 * Runs one live room for the page. enter() loads the room, its settings, users and queue from the
 * repository, replays stored chat, opens the room's AIQA game when it has a supported type, then
 * connects to the live server. onServerMessage turns each server message into updates of the state
 * and shared flows the page collects. Chat, gifts, results, link-mic and admin steps go out on
 * that connection and are not sent while it is null. Audio goes through the OkeLive SDK and an
 * RtmpPlayer for the current song's stream. exit() disconnects but allows another enter(), and
 * release() also cancels the scope for good.
 */
package com.app.hero.ui.page.live.utils

import com.app.hero.model.GsonHolder
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.misc.model.DownloadRepository
import com.app.hero.model.Live
import com.app.hero.model.LiveSong
import com.app.hero.model.LiveUser
import com.app.hero.model.MediaResource
import com.app.hero.model.MemberInfo
import com.app.hero.model.SenderType
import com.app.hero.model.SongLive
import com.app.hero.ui.page.live.LevelInfo
import com.app.hero.ui.page.live.LiveEvent
import com.app.hero.ui.page.live.RoomConfig
import com.app.hero.ui.page.live.LevelCfg
import com.app.hero.ui.page.live.MenuItem
import com.app.hero.ui.page.live.RoomEntityMapper
import com.app.hero.ui.page.live.RoomInfo
import com.app.hero.ui.page.live.audience.ChatMsgItem
import com.app.hero.ui.page.live.song.SongAIQA
import app.ixmerix.IxmeRixFilter
import chat.MessageMeta
import records.RoomRecordStore
import com.app.hero.model.TextContent
import com.app.hero.ui.R
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.welrafen.okelive.ExternalPlayerState
import com.welrafen.okelive.OkeLive
import dao.DownloadDao
import effect.AnimFrameCache
import entity.GiftMessageEntity
import gift.GiftInfo
import gift.GiftResult
import giftdata.GiftData
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import liveserver.LiveServer
import logging.AppLog
import resource.Resource
import resource.ResourceStore
import seat.MicSeat
import session.SessionManager
import t7.RoomMessage
import util.FileUtils

/**
 * The room's controller: room info, songs, users and chat from the API; room events from the live
 * server; audio through the live SDK; the countdown before a song, the challenge message and the
 * room's RTMP stream.
 */
class LiveRoomControllerImpl(context: Context, override val roomId: Int) : LiveRoomController, CoroutineScope {
    private val appContext = context.applicationContext
    /**
     * Children run under a SupervisorJob, so one failing coroutine cancels neither the others nor
     * the room. Main.immediate runs a launch at once when the caller is already on the main
     * thread.
     */
    private val job = SupervisorJob()
    override val coroutineContext = job + Dispatchers.Main.immediate
    private val repository = LiveRoomRepository(roomId)
    private val gson = GsonHolder.gson()
    private val sdk = OkeLive(appContext)
    /** The voice volume goes to the audio engine's mix. */
    private val volumes = VolumeController()
    /**
     * The countdown's job is a child of job, so the cancel() in release() stops its work too.
     */
    private val countdownController = CountdownController(SupervisorJob(job), appContext, this)
    override val countdown: CountdownSource get() = countdownController
    private val challengeNotifier: ChallengeNotifier = ChallengeFailNotifier(appContext.resources)
    private val downloads = DownloadRepository().apply { downloadDao = DownloadDao(appContext) }
    /**
     * Init blocks and initializers run in source order, so the paths are set before anything here
     * loads a file.
     */
    init { storage.StoragePaths.init(appContext) } // download and resource folders live under the app's files dir
    /**
     * Copy-on-write, so a listener may add or remove listeners while notify() walks the list.
     */
    private val listeners = CopyOnWriteArrayList<LiveMessageSource.MessageListener>()
    /**
     * Non-null from a successful connect in enter() until exit(). isLiveActive() and every send
     * depend on it.
     */
    private var connection: LiveServer.Connection? = null
    private var rtmp: RtmpPlayer? = null

    /**
     * Only updateRoomInfo sets this, and each change also goes out as a LiveInfoUpdated event.
     */
    private val info = MutableStateFlow(RoomInfo(roomId = roomId))
    override val roomInfo: StateFlow<RoomInfo> = info.asStateFlow()
    private val roomBg = MutableStateFlow<RoomBgState?>(null)
    private var levels = LevelCfg()
    /**
     * True once enter() has connected and false after exit(). The AIQA game's enabled state
     * follows it.
     */
    private val ready = MutableStateFlow(false)
    private val songList = MutableStateFlow<List<LiveSong>>(emptyList())
    override val songs: Flow<List<LiveSong>> = songList
    override val queueCount: Flow<Int> = songList.map { it.size }
    private val current = MutableStateFlow(LiveCurrentSong())
    override val currentSong: StateFlow<LiveCurrentSong> = current.asStateFlow()
    /**
     * Mirrors current.song, and setCurrent keeps the two in step.
     */
    private val currentLive = MutableStateFlow<LiveSong?>(null)
    private val users = MutableStateFlow<List<LiveUserInfo>>(emptyList())
    private val selected = MutableStateFlow<Long?>(null)
    /**
     * Ids, kept as text, of the users the server reports on mic through lm messages.
     */
    private val micUsers = MutableStateFlow<Set<String>>(emptySet())
    private val blacklist = MutableStateFlow<Set<String>>(emptySet())
    private val audience = MutableStateFlow(0)
    override val audienceCount: Flow<Int> = audience
    /** Gifts per song (queue id) per user. */
    private val songGifts = MutableStateFlow<Map<Long, Map<Long, Int>>>(emptyMap())
    /**
     * Sums over every song and user, so {1: {7: 2, 8: 3}, 2: {7: 1}} gives 6.
     */
    override val giftCount: Flow<Int> = songGifts.map { gifts -> gifts.values.sumOf { it.values.sum() } }
    /**
     * With no collector, an emitted gift is dropped. Up to 16 gifts wait for slow collectors
     * before emit suspends.
     */
    private val giftFlow = MutableSharedFlow<LiveGift>(extraBufferCapacity = 16)
    override val gifts = giftFlow.asSharedFlow()
    private val giftMessageFlow = MutableSharedFlow<GiftMessageEntity>(extraBufferCapacity = 16)
    override val giftMessages = giftMessageFlow.asSharedFlow()
    private val seatList = MutableStateFlow<List<MicSeat>>(emptyList())
    override val seats: StateFlow<List<MicSeat>> = seatList.asStateFlow()
    /**
     * New collectors get the last CHAT_KEPT messages. There is no extra buffer, so emit suspends
     * while a slow collector is that far behind.
     */
    private val chat = MutableSharedFlow<LiveMsg>(replay = CHAT_KEPT)
    private val liveState = MutableStateFlow(Live())
    override val live: StateFlow<Live> = liveState.asStateFlow()
    private val status = MutableStateFlow(PlayerStatus.Idle)
    override val playerStatus: StateFlow<PlayerStatus> = status.asStateFlow()
    private val errorFlow = MutableSharedFlow<Throwable>(extraBufferCapacity = 16)
    override val errors = errorFlow.asSharedFlow()
    private val eventFlow = MutableSharedFlow<LiveEvent>(extraBufferCapacity = 16)
    override val events = eventFlow.asSharedFlow()
    private val noticeFlow = MutableSharedFlow<LiveNotice>(extraBufferCapacity = 16)
    override val notices = noticeFlow.asSharedFlow()

    // The AIQA game (AIQA area): the room's (RoomInfo.aiqaTypes) or an AIQA song's (songType 8). It
    // gets the room's user, chat and link-mic events, the SDK's player callbacks and the lifecycle.
    private var aiqa: AIQAManagerImpl? = null
    /**
     * What the game asks of the room. It is enabled while connected and paused while the SDK
     * player is paused. The session counts as local play when the current song is not live, and
     * there is no session without a song.
     */
    private val aiqaState = object : AIQAStateProvider {
        override fun isEnabled() = ready.value
        override fun isPaused() = status.value == PlayerStatus.Paused
        override fun currentSession() = current.value.song?.let { song ->
            object : AIQAStateProvider.Session { override fun isLocalPlay() = !song.isLive() }
        }
    }

    /**
     * Null while no game is open. openAIQA and GoBackPageEvent swap it.
     */
    override val aiqaWebView = MutableStateFlow<AIQAWebView?>(null)

    /**
     * The previous manager is released first, so only the latest game gets the SDK's player
     * callbacks and shows in aiqaWebView.
     */
    private fun openAIQA(res: AIQAWebRes) {
        aiqa?.release()
        val aiqaRepository = AIQARepository()
        aiqa = AIQAManagerImpl(appContext, this, res, aiqaRepository, LiveUserManager(aiqaRepository)).also {
            it.setStateProvider(aiqaState)
            aiqaWebView.value = it.getWebView()
            sdk.setOkePlayerListener(it)
            // This runs in the manager's scope. As with any StateFlow, ready's current value is
            // delivered first.
            it.launch { ready.collect(it::onEnableChanged) } // the page knows when the room is live
            // What the game's page asks of the room goes to the live page as its events (a gesture has nothing there).
            it.launch {
                // Each page event maps to a LiveEvent or to null, and the ?.let below drops the
                // null ones.
                for (event in it.webPageEvents) when (event) {
                    WebPageEvent.Action.JoinMicEvent -> LiveEvent.LinkMicOpen
                    is WebPageEvent.Action.DownMicEvent -> LiveEvent.LinkMicClose
                    is WebPageEvent.Action.UserPanelEvent -> event.userId.toLongOrNull()?.let(LiveEvent::FollowUser)
                    is WebPageEvent.Action.InputTextEvent -> LiveEvent.SetText(event.text)
                    WebPageEvent.Action.CancelInputTextEvent -> LiveEvent.ChatEnd
                    is WebPageEvent.Action.GoBackPageEvent -> { // the game's page closes
                        // No event is emitted. The game's closing shows only as aiqaWebView
                        // becoming null.
                        it.release(); aiqa = null; aiqaWebView.value = null; null
                    }
                    else -> null
                }?.let(eventFlow::tryEmit)
            }
        }
    }

    // Tuning values; volume and treble (equalizer) live in the SDK.
    private var speed = 1f
    /**
     * These values are only kept here. Each getter returns what its setter stored, and setLevel
     * backs getPitch.
     */
    private var level = 0f
    private var reverb = 0f
    private var echo = 0f
    private var bass = 0f
    private var voiceVolume = 1f
    private var keyShift = 0
    private var micMuted = false
    private var muted = false

    /** Runs [block] in the room's scope; failures go to [errors]. */
    private fun work(block: suspend CoroutineScope.() -> Unit) {
        // A failure is logged with the room id and emitted to errors. With no collector of errors,
        // it is lost.
        launch { runCatching { block() }.onFailure { AppLog.error(it, "room $roomId"); errorFlow.emit(it) } }
    }

    /**
     * applyConfig copies info.value, so it must run after updateRoomInfo or its bottoms would be
     * overwritten. The audience starts at the user count until a count message arrives.
     */
    private suspend fun load() {
        updateRoomInfo(repository.roomInfo())
        applyConfig(repository.config())
        roomBg.value = repository.roomBg()
        levels = repository.levels()
        users.value = repository.users() // before the songs: the queue shows which singers have a car
        songList.value = repository.songs()
        audience.value = users.value.size
    }

    override fun enter() {
        // A second call does nothing while connected, or while this room already owns LiveChat.
        if (connection != null || LiveChat.room === this) return
        // Set at once, so chat sent during loading routes here.
        LiveChat.room = this
        // The last visit's name, cover and background show until the room loads; the loaded room is kept for the next.
        RoomRecordStore.find(roomId)?.let { updateRoomInfo(with(RoomEntityMapper) { info.value.withRecord(it) }) }
        work {
            load()
            // Saved only after a full load.
            RoomRecordStore.save(with(RoomEntityMapper) { info.value.toRoomEntity() })
            // For aiqaTypes " 3,x,5" the candidates are 3 and 5, and the first one AIQAService
            // supports opens. An owner id that is not a number gives host 0.
            info.value.aiqaTypes?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.firstOrNull { AIQAService.isSupported(it) }
                ?.let { openAIQA(AIQAWebRes.Game(it, info.value.ownerId?.toLongOrNull() ?: 0L)) }
            // Stored chat goes into the replay before any live message arrives.
            repository.chat().forEach { chat.emit(it) }
            val self = mapOf(
                "userId" to (selfId().toLongOrNull() ?: -1L),
                "userName" to selfName(),
                "userAvatar" to SessionManager.getInstance().getUserAvatar(selfId()).orEmpty(),
            )
            // Each server text is handled in its own coroutine of the room's scope, which stops
            // with cancel().
            connection = LiveServer.room(roomId).connect(self) { text -> this@LiveRoomControllerImpl.launch { onServerMessage(text) } }
            // Reached only when every step above succeeded. A failure leaves ready false and goes
            // to errors.
            ready.value = true
        }
    }

    private fun userMsg(text: String) = LiveMsg(SenderType.USER, text, listOf(selfName()), userIds = listOf(selfId()))

    private fun selfName() = SessionManager.getInstance().getUserName(selfId()) ?: selfId()

    /** The signed-in user, or the guest ("-1"). */
    private fun selfId(): String = SessionManager.getInstance().getCurrentUserId().ifEmpty { Identity.GuestUser.id }

    /**
     * Each message has the form {"t": type, "d": data}. An unknown type goes to the listeners as
     * JSON.
     */
    private suspend fun onServerMessage(text: String) {
        val message = JsonParser.parseString(text).asJsonObject
        val data = message.get("d")
        when (message.get("t").asString) {
            "enter" -> gson.fromJson(data, LiveUserInfo::class.java).let { user ->
                users.update { list -> list.filter { it.userId != user.userId } + user }
                // A car's animation is preloaded unless the room has switched car animations off.
                user.car?.takeUnless { info.value.aniSwitch.isCarOff }?.let { preload(listOf(it.url)) }
                aiqa?.onUserEnter(user.userId)
            }
            "exit" -> users.update { list -> list.filter { it.userId.toString() != data.asString } }
                .also { data.asString.toLongOrNull()?.let { aiqa?.onUserExit(it) } }
            "count" -> {
                audience.value = data.asInt
                notify(LiveMessageSource.LiveMessage.CountMessage(data.asInt))
            }
            "chat" -> gson.fromJson(data.asJsonObject.get("msg"), LiveMsg::class.java).let { msg ->
                if (msg.senderType == SenderType.SYSTEM || msg.userIds.none { it in blacklist.value }) {
                    chat.emit(msg)
                    // kliveTime is null when the message lacks it.
                    aiqa?.onMessage(LiveChatMessage(msg.userIds.firstOrNull(), data.asJsonObject.get("kliveTime")?.asLong, msg.content))
                    notify(LiveMessageSource.LiveMessage.TextMessage(msg))
                }
            }
            "seats" -> seatList.value = gson.fromJson(data, Array<MicSeat>::class.java).toList()
            "songs" -> songList.value = gson.fromJson(data, Array<RoomSong>::class.java).toList()
            "song" -> gson.fromJson(data, RoomSong::class.java).let { song ->
                setCurrent(LiveCurrentSong(song, SystemClock.uptimeMillis()))
                // The countdown starts for each new song. An AIQA song (songType 8) then replaces
                // any open game.
                countdownController.startCountdown(song)
                if (song.songType == 8) openAIQA(AIQASong(song))
                notify(LiveMessageSource.LiveMessage.SongMessage(song))
            }
            "live" -> gson.fromJson(data, SongLive::class.java).let { updateSongLive(it) }
            "lmsg" -> gson.fromJson(data.asJsonObject.get("msg"), LiveMsg::class.java).let { msg ->
                currentLinkMic.value?.handleMessage(msg)
                // A link-mic request ("lm:Request:<queueId>", userIds = user, operator) goes to the AIQA game too.
                val (_, op, iid) = (msg.content.split(":") + "" + "").take(3)
                // The content is padded before the split. "lm:Request:42" gives op Request and
                // queue 42, while "hi" gives an empty op and iid, so the destructuring never
                // fails. A non-numeric iid becomes 0.
                if (op == "Request") msg.userIds.firstOrNull()?.toLongOrNull()?.let { aiqa?.onUserRequestMic(it, iid.toLongOrNull() ?: 0L) }
            }
            "lm" -> data.asJsonObject.let { lm ->
                val userId = lm.get("userId").asString
                // An "on" of true adds the id, and false removes it.
                micUsers.update { if (lm.get("on").asBoolean) it + userId else it - userId }
                val by = lm.get("from")?.asString?.toLongOrNull() ?: 0L
                // The game gets the current song's queue id, or 0 when there is no song.
                val iid = current.value.song?.queueId ?: 0L
                userId.toLongOrNull()?.let { if (lm.get("on").asBoolean) aiqa?.onUserAcceptMic(it, by, iid) else aiqa?.onUserExitMic(it, by, iid) }
                notify(LiveMessageSource.LiveMessage.JsonMessage(lm))
            }
            "gift" -> data.asJsonObject.let { gift ->
                addGift(gift.get("iid").asLong, gift.get("from").asLong, gift.get("giftCount").asInt)
                // The count is added at once, while the gift's display waits in showGift for its
                // files.
                showGift(gift)
            }
            "notice" -> noticeFlow.emit(LiveNotice(data.asString)).also { aiqa?.onTextMessage(data.asString) }
            else -> notify(LiveMessageSource.LiveMessage.JsonMessage(message))
        }
    }

    /**
     * addGift(5, 9, 3) on {5: {9: 2}} gives {5: {9: 5}}. A new song or user starts at 0.
     */
    private fun addGift(iid: Long, userId: Long, count: Int) = songGifts.update { gifts ->
        val forSong = gifts[iid].orEmpty()
        gifts + (iid to forSong + (userId to (forSong[userId] ?: 0) + count))
    }

    /**
     * A gift shows once its icon and effect are loaded: the effect's zip unpacks into effectPath, and
     * its frame sets (<frameId>/large|small/<index>.*) go to AnimFrameCache for the effect's entity.
     */
    private fun showGift(data: JsonObject) = work {
        // A beatType field makes it a KaraokeGift.
        val gift = gson.fromJson(data, if (data.has("beatType")) KaraokeGift::class.java else LiveGift::class.java)
        // The icon must load. A failure ends the block through work, so the gift is not emitted.
        gift.giftIcon?.let { load(MediaResource(it)) }
        // The effect shows only while the room's gift animation is switched on.
        val effect = data.getAsJsonObject("effect")?.takeUnless { info.value.aniSwitch.isGiftOff }?.let { effect ->
            val url = effect.get("url").asString
            val dir = with(RoomEntityMapper) { ResourceStore.effectPath(url) }
            // A failed unzip throws, which drops the gift and reports the error.
            check(FileUtils.unzip(load(MediaResource(url)), dir)) { "cannot unpack $url" }
            File(dir).listFiles()?.forEach { set ->
                fun frames(size: String) = File(set, size).listFiles().orEmpty().associate { it.nameWithoutExtension.toInt() to Uri.fromFile(it).toString() }
                // Folders are frame ids and their files are indexes, so 12/large/0.png puts index
                // 0 into set 12's large map. A folder whose name is not a number is skipped, and a
                // file whose name is not a number throws.
                set.name.toIntOrNull()?.let { AnimFrameCache.getInstance().put(it, frames("large"), frames("small")) }
            }
            gson.fromJson(effect, GiftEffectInfo::class.java)
        }
        // The gift goes out before its chat entries.
        giftFlow.emit(gift)
        with(RoomEntityMapper) {
            giftMessageFlow.emit(if (gift is KaraokeGift) gift.toKaraokeSongMsg() else gift.toSongMsg())
            effect?.let { giftMessageFlow.emit(it.toGiftEffectEntity()) }
        }
    }

    /**
     * Listeners run in the order they were added. The first one to return true consumes the
     * message.
     */
    private suspend fun notify(message: LiveMessageSource.LiveMessage) {
        for (listener in listeners) if (listener(message)) break
    }

    override fun addListener(listener: LiveMessageSource.MessageListener) {
        listeners += listener
    }

    override fun removeListener(listener: LiveMessageSource.MessageListener) {
        listeners -= listener
    }

    /**
     * Reloads data only. It neither reconnects nor reopens a game.
     */
    override fun refresh() = work {
        load()
        notify(LiveMessageSource.LiveMessage.CountMessage(audience.value))
    }

    /**
     * LiveChat is freed only if no other room has taken it. After exit, enter() can connect again.
     */
    override fun exit() {
        connection?.close()
        connection = null
        if (LiveChat.room === this) LiveChat.room = null
        ready.value = false
        countdownController.clearState()
        stop()
    }

    /**
     * force also stops the SDK's external source with no fade-out. After cancel(), nothing more
     * runs in this scope.
     */
    override fun release(force: Boolean) {
        exit()
        if (force) sdk.stopExternalSource(0f)
        countdownController.destroy()
        aiqa?.release()
        aiqaWebView.value = null
        downloads.downloadDao.close()
        cancel()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // The game sees the event before release() runs on ON_DESTROY.
        aiqa?.onStateChanged(source, event)
        if (event == Lifecycle.Event.ON_DESTROY) release()
    }

    // Room info

    override fun updateRoomInfo(info: RoomInfo) {
        this.info.value = info
        eventFlow.tryEmit(LiveEvent.LiveInfoUpdated(with(RoomEntityMapper) { info.toRoomInfoEntity() }))
    }

    /** The settings menu items, filtered for the user's rights, become the bottom sheet's buttons. */
    override fun applyConfig(cfg: RoomConfig) {
        // Items with no configItems leave an empty bottom list.
        IxmeRixFilter.filterIxmeRixItems(cfg.items)
        updateRoomInfo(info.value.copy(bottoms = cfg.items.configItems.orEmpty().map { MenuItem(it.title, it.cmd) }))
    }

    /**
     * Fetches anew without updating info. It returns empty text when the room has no notice.
     */
    override suspend fun loadText(): String = repository.roomInfo().roomNotice.orEmpty()

    override fun observeRoomBg(): StateFlow<RoomBgState?> = roomBg.asStateFlow()

    override fun getLevelInfo(level: Int): LevelInfo? = levels.getConfigByLevel(level)?.let { LevelInfo(it.level, it.icon) }

    /**
     * Returns the first level whose icon matches.
     */
    override fun getLevelBadge(levelIcon: String): LevelInfo? =
        levels.getCfg().values.firstOrNull { it.icon == levelIcon }?.let { LevelInfo(it.level, it.icon) }

    override fun readyFlow(): StateFlow<Boolean> = ready.asStateFlow()

    override fun isLiveActive() = connection != null

    // Songs

    override fun observeCurrentSong(): StateFlow<LiveSong?> = currentLive.asStateFlow()

    /**
     * Searches the queue only. onResult also checks the current song.
     */
    override fun findSong(iid: Long) = songList.value.firstOrNull { it.queueId == iid }

    override fun findSongByUser(userId: String) = songList.value.firstOrNull { it.userId == userId }

    override fun isUserQueued(userId: String): Flow<Boolean> = songList.map { list -> list.any { it.userId == userId } }

    /**
     * One song's total across all its givers.
     */
    override fun songCount(iid: Long): Flow<Int> = songGifts.map { it[iid].orEmpty().values.sum() }

    override fun removeSong(iid: Long) = songOp("remove", iid)

    override fun pinSong(iid: Long) = songOp("pin", iid)

    override fun moveSong(iid: Long, index: Long) = songOp("move", iid, index)

    /**
     * The server answers with the new queue, which replaces the local one. index is used by move
     * only.
     */
    private fun songOp(op: String, iid: Long, index: Long = 0) = work {
        songList.value = repository.songOp(op, iid, index)
    }

    /**
     * Not wrapped in work, so a failure reaches the caller.
     */
    override suspend fun switchSong(target: LiveSong) {
        songList.value = repository.songOp("switch", target.queueId)
    }

    // The current song's link-mic: its messages go through the live server to every user.
    private val currentLinkMic = MutableStateFlow<LinkMicController?>(null)
    override val linkMicController: StateFlow<LinkMicController?> = currentLinkMic.asStateFlow()
    /**
     * Sent as lmsg and dropped while disconnected. They come back from the server as lmsg and
     * reach the current controller's handleMessage.
     */
    private val linkMicMessages = MessageManager { msg -> connection?.send("lmsg", mapOf("msg" to msg)) }

    /**
     * The previous song's link-mic is released before the new one is made. A song that is not a
     * RoomSong gets none, and a new controller starts with no users or requests.
     */
    private fun setCurrent(song: LiveCurrentSong) {
        current.value = song
        currentLive.value = song.song
        currentLinkMic.value?.release()
        currentLinkMic.value = (song.song as? RoomSong)?.let { LinkMicController.create(it, it.lmMaxCount, it.lmOn, emptyList(), emptyList(), linkMicMessages) }
    }

    override fun clearCurrentSong() {
        setCurrent(LiveCurrentSong())
        countdownController.clearState() // the ended song's countdown line goes with it
        liveState.value = Live()
    }

    /** The end of a song; a challenge it did not meet gets the room's system message. */
    override fun onResult(result: LiveResult) {
        // Looked up in the queue first, then in the current song if its queue id matches.
        val song = findSong(result.iid) ?: current.value.song?.takeIf { it.queueId == result.iid }
        val challenge = (song as? RoomSong)?.challenge
        // With a seatCount of 80, a score of 72 sends the failure message, while 80 or more does
        // not.
        if (song != null && challenge != null && result.score < challenge.seatCount) {
            challengeNotifier.notifyChallengeFailed(challenge, song, result.score)
        }
        connection?.send("result", mapOf("iid" to result.iid, "score" to result.score))
        // Only the current song's result clears the stage.
        if (current.value.song?.queueId == result.iid) clearCurrentSong()
    }

    override fun updateSongLive(info: SongLive) {
        // Streams of any other song are ignored.
        if (current.value.song?.queueId != info.iid) return
        liveState.value = Live(info.streamUrl)
        // The song's stream is there: its countdown stops, and the song stays on stage until its result or the next song.
        if (info.streamUrl != null) countdownController.clearState()
        // The old stream stops before a new one starts, and a null url leaves no player. The new
        // player takes the mute state set before it existed.
        work {
            rtmp?.stopStream()
            rtmp = info.streamUrl?.let { RtmpPlayer(Uri.parse(it)) }?.also {
                it.volume = if (muted) 0f else 1f
                it.startStream(appContext)
            }
        }
    }

    /**
     * 0 when there is no song or the song is not a RoomSong.
     */
    override val duration: Float
        get() = (current.value.song as? RoomSong)?.duration?.toFloat() ?: 0f

    override suspend fun getCurrentPosition(accurate: Boolean): Float = position(accurate)

    /** In seconds: the stream's position when accurate and there is one, else the time since the song started. */
    private fun position(accurate: Boolean): Float = rtmp?.position?.takeIf { accurate } ?: (positionMillis() / 1000f)

    /**
     * With startedAt 10000 and uptime 25500, position gives 15.5 s. With no song it is 0.
     */
    private fun positionMillis(): Long =
        current.value.song?.let { SystemClock.uptimeMillis() - current.value.startedAt } ?: 0L

    override fun setHighDefinition(hd: Boolean) {
        sdk.highDefinition = hd
    }

    // Users

    override fun getUserInfo(usrId: String) = users.value.firstOrNull { it.userId.toString() == usrId }

    /**
     * An unknown id refetches and replaces the whole user list. If the id is still absent, first
     * throws NoSuchElementException.
     */
    override suspend fun getUser(id: Long): LiveUser =
        users.value.firstOrNull { it.userId == id }
            ?: repository.users().also { users.value = it }.first { it.userId == id }

    override suspend fun hasUser(id: Long) = users.value.any { it.userId == id }

    override suspend fun updateUser(id: Long, data: GiftData): LiveUser {
        // The stored user's gift count grows by data.giftCount, and the result replaces its entry.
        val user = getUser(id) as LiveUserInfo
        return user.copy(giftCount = user.giftCount + data.giftCount).also { updated ->
            users.update { list -> list.map { if (it.userId == id) updated else it } }
        }
    }

    override fun selectUser(userId: Long) {
        selected.value = userId
    }

    /** The selected user first, then the others by gifts. */
    override fun userPreview(limit: Int): Flow<List<LiveUser>> = combine(users, selected) { list, id ->
        list.sortedWith(compareByDescending<LiveUserInfo> { it.userId == id }.thenByDescending { it.giftCount }).take(limit)
    }

    /**
     * Emits Loading, then one result per giver, ascending by gift count when asc is true. A failed
     * fetch emits Error for that user, and the rest still follow.
     */
    override fun priorityList(iid: Long, asc: Boolean): Flow<Resource<LiveUser>> = flow {
        emit(Resource.Loading)
        val gifts = songGifts.value[iid].orEmpty().entries.sortedBy { it.value }
        for ((userId, _) in if (asc) gifts else gifts.reversed()) {
            emit(runCatching { Resource.Success(getUser(userId)) }.getOrElse { Resource.Error(it) })
        }
    }

    /** Tells when [userId] comes into the room, while [scope] lives. */
    override fun watchUser(scope: CoroutineScope, userId: Long) {
        // distinctUntilChanged gives one notice per arrival. While the user is absent the name is
        // null and filtered out, so leaving and coming back notifies again. A user already present
        // is noticed at once.
        scope.launch {
            users.map { list -> list.firstOrNull { it.userId == userId }?.userName }.distinctUntilChanged().filterNotNull()
                .collect { name -> noticeFlow.emit(LiveNotice(appContext.getString(R.string.live_user_here, name))) }
        }
    }

    /**
     * The current singer counts as on mic.
     */
    override fun isUserOnMic(userId: String) = current.value.song?.userId == userId || userId in micUsers.value

    override fun setUserAdmin(userId: String, addOrDel: Boolean) {
        // Changed locally, then sent. Nothing is sent while disconnected.
        users.update { list -> list.map { if (it.userId.toString() == userId) it.copy(isAdmin = addOrDel) else it } }
        connection?.send("admin", mapOf("userId" to userId, "admin" to addOrDel))
    }

    override fun updateBlacklist(userId: String, isCancel: Boolean) {
        blacklist.update { if (isCancel) it + userId else it - userId }
    }

    // Chat and gifts

    override fun sendLiveMsg(msg: LiveMessage, flag: LiveMsgFlag, vararg tgtIds: Long) {
        // Stamped with the sender's live time in ms (getCurrentPosition(true)); the AIQA game holds it until its position gets there.
        val kliveTime = (position(accurate = true) * 1000).toLong()
        // When send gives null, as it does with no connection, errors gets the failure instead.
        connection?.send("chat", mapOf("msg" to msg, "flag" to flag, "to" to tgtIds.toList(), "kliveTime" to kliveTime))
            ?: errorFlow.tryEmit(IllegalStateException("room $roomId is not connected"))
    }

    override suspend fun sendText(text: String) {
        sendLiveMsg(userMsg(text), LiveChat.sendFlag())
    }

    override fun sendRoomMessage(msg: RoomMessage) {
        connection?.send("room", mapOf("msg" to msg)) ?: errorFlow.tryEmit(IllegalStateException("room $roomId is not connected"))
    }

    /**
     * Each call makes a new flow in the caller's scope. It starts at once and replays the same
     * CHAT_KEPT count.
     */
    override fun chatMessages(scope: CoroutineScope): Flow<Resource<ChatMsgItem>> =
        chat.map<LiveMsg, Resource<ChatMsgItem>> { msg ->
            // A user's message shows who sent it; a system message has no sender.
            val source = msg.takeIf { it.senderType == SenderType.USER }?.let { MessageMeta.Source(it.userIds.firstOrNull(), it.userNames.firstOrNull()) }
            val (message, extra) = with(RoomEntityMapper) { MessageMeta(TextContent(msg.content), source).toChatPair() }
            Resource.Success(ChatMsgItem(message, extra))
        }
            .shareIn(scope, SharingStarted.Eagerly, CHAT_KEPT)

    override suspend fun sendGift(target: MemberInfo, giftInfo: GiftInfo, count: Int, result: GiftResult) {
        // The gift counts for the current song, or for queue 0 when there is none. result gets an
        // error when sent is null, as with no connection, and null otherwise.
        val iid = current.value.song?.queueId ?: 0L
        val sent = connection?.send("gift", mapOf("iid" to iid, "toUserId" to target.userId, "giftId" to giftInfo.giftId, "giftCount" to count))
        result.onResult(if (sent == null) IllegalStateException("room $roomId is not connected") else null)
    }

    // Audio

    override fun play(path: String) {
        sdk.startOkePlayer(path, exPlayerState = ExternalPlayerState.Play)
        status.value = PlayerStatus.Playing
    }

    override fun isPlaying() = status.value == PlayerStatus.Playing

    override fun setPaused(paused: Boolean) {
        // Ignored while idle, since there is nothing to pause or resume.
        if (status.value == PlayerStatus.Idle) return
        sdk.setExternalPlayerState(if (paused) ExternalPlayerState.Pause else ExternalPlayerState.Play)
        status.value = if (paused) PlayerStatus.Paused else PlayerStatus.Playing
    }

    override fun setMuted(mute: Boolean) {
        muted = mute
        // Only the RTMP stream is silenced, not the SDK's player.
        rtmp?.volume = if (mute) 0f else 1f
    }

    /**
     * The SDK is told to stop only if it was playing or paused. rtmp is cleared first and then
     * stopped in a coroutine.
     */
    override fun stop() {
        if (status.value != PlayerStatus.Idle) sdk.setExternalPlayerState(ExternalPlayerState.Stop)
        status.value = PlayerStatus.Idle
        aiqa?.stopExternalAudio()
        val player = rtmp
        rtmp = null
        player?.let { launch { it.stopStream() } }
    }

    /** Gift, effect and animation files; a failed load goes to [errors]. */
    override fun loadResource(resource: MediaResource) = work { load(resource) }

    /** The loaded file's path (ResourceStore.localPathOf the url). */
    private suspend fun load(resource: MediaResource): String =
        (downloads.loadResource(resource) as? DownloadRepository.DownloadResult.FileResult)?.file ?: error("cannot load ${resource.url}")

    /**
     * Each url loads in its own coroutine, so one failure does not stop the others.
     */
    override fun preload(list: List<String>) = list.forEach { loadResource(MediaResource(it)) }

    override fun startExternalSource(sampleRate: Int, channelCount: Int, duration: Float, fadeInDur: Float, fadeOutDur: Float, mixToRemote: Boolean) =
        sdk.startExternalSource(sampleRate, channelCount, duration, fadeInDur, fadeOutDur, mixToRemote)

    override fun stopExternalSource(fadeOut: Float) = sdk.stopExternalSource(fadeOut)

    override fun getCurrentQueueSize() = songList.value.size

    override fun sendChatMessage(text: String, userIds: List<Long>, alert: Boolean) {
        // No target ids means a public message.
        val flag = if (userIds.isEmpty()) LiveMsgFlag.Public else LiveMsgFlag.Private
        sendLiveMsg(userMsg(text), flag, *userIds.toLongArray())
        if (alert) noticeFlow.tryEmit(LiveNotice(text))
    }

    override fun acceptJoinMic(userId: Long) = linkMic(userId, true)

    override fun removeFromMic(userId: Long) = linkMic(userId, false)

    private fun linkMic(userId: Long, on: Boolean) {
        // Only sends. micUsers changes when the server answers with an lm message.
        connection?.send("lm", mapOf("userId" to userId.toString(), "on" to on))
    }

    /** Tells the room (through the live server) that its AI Q&A game is running or not. */
    override fun setAIQAActive(active: Boolean) {
        connection?.send("aiqa", mapOf("active" to active))
    }

    /**
     * While speech is recognised the room's stream is silenced so only the voice is heard, and the
     * SDK hands the mic's 16 kHz PCM to the AIQA game (onPcmBytes) for the speech service.
     */
    override fun setSpeechRecognizing(recognizing: Boolean) {
        // Recognising also mutes the RTMP stream, and ending it unmutes the stream.
        setMuted(recognizing)
        sdk.is16kBufOut = recognizing
    }

    override fun sendInputText(text: String) {
        // Sent in the game's scope. Nothing happens when no game is open.
        aiqa?.let { game -> game.launch { game.sendMessage(InputTextBuilder(text)) } }
    }

    override fun showSongAIQA(webView: AIQAWebView, song: SongAIQA) {
        eventFlow.tryEmit(LiveEvent.ShowSong(with(RoomEntityMapper) { song.toAiqaSong() }))
    }

    // Tuning

    override fun getVolume() = sdk.volumeScale
    /**
     * The game gets the new volume too.
     */
    override fun setVolume(value: Float) { sdk.volumeScale = value; aiqa?.let { launch { it.setVolume(value) } } }
    override fun getTreble() = sdk.eq
    override fun setTreble(value: Float) { sdk.eq = value }
    override fun getSpeed() = speed
    override fun setSpeed(value: Float) { speed = value }
    override fun getPitch() = level
    override fun setLevel(value: Float) { level = value }
    override fun getReverb() = reverb
    override fun setReverb(value: Float) { reverb = value }
    override fun getEcho() = echo
    override fun setEcho(value: Float) { echo = value }
    override fun setBass(value: Float) { bass = value }
    /**
     * The accompaniment volume is the SDK volume, and the mic volume is the voice volume.
     */
    override fun getAccompVolume() = getVolume()
    override fun setAccompVolume(volume: Float) = setVolume(volume)
    override fun setMicVolume(volume: Float) = setVoiceVolume(volume)
    override fun getVoiceVolume() = voiceVolume
    override fun setVoiceVolume(value: Float) {
        voiceVolume = value
        // Kept at once, while the mix is updated in work, so a failure goes to errors.
        work { with(volumes) { setVoiceVolume(value); applyVolume() } }
    }
    override val key: Float get() = keyShift.toFloat()
    override fun setKey(value: Int) { keyShift = value }
    override fun isMicMuted() = micMuted
    override fun setMicMuted(muted: Boolean) { micMuted = muted }
    /**
     * Bit 0 of flags flips visibility: visible true with flags 1 becomes false, and flags 0 keeps
     * it. Nothing changes while roomBg is null.
     */
    override fun setSwitches(on: Boolean, flags: Long) = roomBg.update { it?.copy(enabled = on, visible = it.visible != ((flags and 1L) != 0L)) }

    private companion object {
        /**
         * How many chat messages new collectors replay.
         */
        const val CHAT_KEPT = 100
    }
}
