/*
 * Connects a live room to an embedded web page. It loads the page, preferring a downloaded and
 * unzipped local bundle and falling back to the remote address. It sends room events, speech
 * recognition text, player state and time sync to the page as JSON messages, and carries out the
 * page's audio requests. Room callbacks only queue LiveEvents. Once the page reports its load,
 * collectInbound drains that queue and holds events stamped with a live time until the playback
 * position reaches them. All coroutines run in one supervisor scope on Main, which release
 * cancels.
 */
package com.app.hero.ui.page.live.utils

import account.AccountManager
import account.isSpecial
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import appinfo.AppInfo
import audio.SystemVolume
import com.app.hero.model.GsonHolder
import com.app.hero.model.LiveSong
import com.app.hero.ui.page.live.RoomEntityMapper
import com.app.hero.ui.page.live.song.SongAIQA
import com.welrafen.okelive.OkePlayerState
import download.ResDownloader
import java.io.File
import java.nio.ByteBuffer
import java.util.PriorityQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import logging.Logger
import util.FileUtils
import util.copyToFile
import util.warnLazy

/**
 * AIQA 管理器实现
 */
internal class AIQAManagerImpl(
    private val context: Context,
    private val okeLive: LiveRoomController,
    internal val webRes: AIQAWebRes,
    internal val repository: AIQARepository,
    internal val liveUserManager: LiveUserManager,
) : LiveRoomEventListener, CoroutineScope, AIQAService.Listener,
    AudioStreamReader.Callback {

    /**
     * While null, isEnabled, isPaused and isPlayingLocal all report false, so mic events are
     * dropped and startAIQA does nothing.
     */
    private var stateProvider: AIQAStateProvider? = null
    /**
     * The SupervisorJob keeps one failing launch from cancelling its siblings. Main makes every
     * plain launch here run on the main thread.
     */
    private val scopeContext: CoroutineContext = SupervisorJob() + Dispatchers.Main
    private val webView: AIQAWebView = AIQAWebView(context)
    /**
     * Built on the first firstRoomId call from the room info at that moment. fillRoomIds never
     * returns an empty array, so first() cannot throw.
     */
    private val roomIdList: List<Int> by lazy { mutableListOf(*okeLive.fillRoomIds()) }
    /**
     * Unbounded, so trySend from the room callbacks never fails for lack of space; events wait
     * here until a collector runs.
     */
    private val events = Channel<LiveEvent>(Channel.UNLIMITED)
    /**
     * Written by syncTime and read by getCurrentTime.
     */
    private var timeSource: CurrentTimeSource = CurrentTimeSource.None
    /**
     * Set from onWebLoadFinish. While false, getCurrentTime reports null whatever timeSource
     * holds.
     */
    private var externalOpened = false
    private var streamPlayer: StreamAudioPlayer? = null
    /**
     * Replaced and closed only while holding lock. onExternalSourceAudioReady reads it without the
     * lock through a local copy.
     */
    private var audioStream: AudioStreamReader? = null
    private var collectJob: Job? = null
    private var serviceRef: AIQAService<AIQAManagerImpl>? = null
    /**
     * Guards swapping and closing audioStream across playAudio, stopAudio and stopExternalStream.
     */
    private val lock = Any()
    private val localPlayer = LocalAudioPlayer(context)
    /**
     * Last state seen, kept even when not forwarded, so it can be replayed when the view attaches.
     */
    private var playerState: OkePlayerState = OkePlayerState.Close

    /**
     * None reports 0; Fixed holds a position that does not advance; Relative holds an offset added
     * to uptimeMillis, so the reported time moves on by itself.
     */
    sealed interface CurrentTimeSource {
        val millis: Long get() = 0L

        object None : CurrentTimeSource
        /**
         * Example: syncing at page time 12.5 s when uptime is 100000 ms stores -87500. At uptime
         * 103000, getCurrentTime gives 15.5.
         */
        class Relative(override val millis: Long) : CurrentTimeSource
        class Fixed(override val millis: Long) : CurrentTimeSource
    }

    internal sealed interface LiveEvent {
        /** 带直播时间的事件，到达该时间后才发送给网页 */
        interface Timed : LiveEvent {
            val kliveTime: Long?
        }

        data class UserEnter(val userId: Long) : LiveEvent
        data class UserExit(val userId: Long) : LiveEvent
        data class UserReqLm(val userId: Long, val songIId: Long) : LiveEvent
        data class UserAcceptLm(val userId: Long, val byUserId: Long, val songIId: Long) : LiveEvent { val opUserId get() = byUserId }
        data class UserExitLm(val userId: Long, val byUserId: Long, val songIId: Long) : LiveEvent { val opUserId get() = byUserId }
        /**
         * The only Timed event. A null kliveTime makes its dueTime 0, so it goes out on the next
         * dispatchDue.
         */
        data class UserMessage(val userId: Long, override val kliveTime: Long?, val content: String?) : Timed
    }

    /**
     * The two JS interfaces are added before any page load so the first page can already reach
     * them. loadWebView then shows the loading page and swaps in the bundle or the remote page.
     */
    init {
        webView.addJavascriptInterface(
            JsCallBridge(::onJsCall),
            "AndroidInterface"
        )
        webView.addJavascriptInterface(
            JsCallTextBridge(::onWebError),
            "AndroidErrorInterface"
        )
        webView.load(webRes.url)
        webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Replays the last player state so a page shown again learns where playback
                // stands.
                notifyPlayerState()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
        webView.addOnAttachStateChangeListener(ViewDetachListener(webView, this))
        loadWebView(webView)
    }

    override val coroutineContext: CoroutineContext get() = scopeContext

    override fun getWebView(): AIQAWebView = webView

    /**
     * Returns seconds. For example, Fixed(4200) gives 4.2.
     */
    override fun getCurrentTime(): Float? {
        if (!externalOpened) return null
        val current = timeSource
        return when (current) {
            is CurrentTimeSource.None -> 0f
            is CurrentTimeSource.Fixed -> current.millis * 0.001f
            is CurrentTimeSource.Relative -> {
                val now = SystemClock.uptimeMillis()
                (now + current.millis) * 0.001f
            }
        }
    }

    override fun onExternalSourceOpen(sampleRate: Int, channelCount: Int) {}

    /**
     * Returns the reader's byte count, or -1 once no reader is open, for example after
     * closeAudioStream.
     */
    override fun onExternalSourceAudioReady(buffer: ByteBuffer, timeoutMilliseconds: Long): Int {
        val reader = audioStream
        val readCount = if (reader != null) {
            reader.read(buffer, timeoutMilliseconds)
        } else {
            -1
        }
        return readCount
    }

    override fun onPcmBytes(bytes: ByteArray) {
        // PCM is passed on to the current recognition service and dropped when none is running.
        serviceRef?.onBytes(bytes)
    }

    override fun onStatusChanged(status: Int) {
        launch {
            val data = buildMap<String, Any?> {
                put("event", "status")
                put("status", status)
            }
            sendMessageToWebJsHandler { putAll(data) }
        }
    }

    /**
     * The state is stored first, so it is kept even when the guards below stop forwarding. Only
     * Game pages that are special or playing locally hear of Buffering, Pause and Play. Close and
     * all other states are never sent.
     */
    override fun onOkePlayerStateChange(state: OkePlayerState) {
        playerState = state
        if (webRes !is AIQAWebRes.Game) return
        if (!webRes.isSpecial && !isPlayingLocal()) return
        if (state == OkePlayerState.Close) {
            return
        }
        when (state) {
            OkePlayerState.Buffering, OkePlayerState.Pause, OkePlayerState.Play -> {
                launch {
                    sendMessageToWebJsHandler {
                        put("method", "infoPlayerStateChange")
                        put("state", state.name)
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * 释放资源
     */
    override fun release() {
        // Each step has its own try, so a failure in one still lets the next run. The scope is
        // then cancelled, the view disposed and the unpacked bundle deleted.
        try {
            stopAudio()
        } catch (e: Throwable) {
            Logger.error(e, "AIQA release stopAudio failed")
        }
        try {
            localPlayer.release()
        } catch (e: Throwable) {
            Logger.error(e, "AIQA release localAudioPlayer failed")
        }
        try {
            streamPlayer?.release()
        } catch (e: Throwable) {
            Logger.error(e, "AIQA release streamPlayer failed")
        }
        cancel("release")
        webView.dispose()
        FileUtils.deleteFile(
            File(
                FileUtils.cacheDir(webRes.cacheName)
            )
        )
    }

    override fun onInform(service: AIQAService<*>, text: String) {
        informAndNotify(service, text, true)
    }

    override fun onInformFailed(service: AIQAService<*>, text: String) {
        informAndNotify(service, text, false)
    }

    /**
     * Only an error from the current service stops recognition; errors from a replaced service are
     * ignored.
     */
    override fun onInformException(service: AIQAService<*>, e: Exception?) {
        launch {
            if (serviceRef === service) {
                stopSpeechRecognition()
            }
        }
    }

    override suspend fun setVolume(volume: Float) {
        streamPlayer?.setVolume(volume)
    }

    override fun onUserRequestMic(userId: Long, songIId: Long) {
        // Mic events are dropped unless the provider reports enabled. Enter, exit and chat events
        // below have no such check.
        if (!isEnabled()) {
            return
        }
        events.trySend(LiveEvent.UserReqLm(userId, songIId))
    }

    override fun onUserExitMic(userId: Long, byUserId: Long, songIId: Long) {
        if (!isEnabled()) {
            return
        }
        events.trySend(LiveEvent.UserExitLm(userId, byUserId, songIId))
    }

    override fun onUserAcceptMic(userId: Long, byUserId: Long, songIId: Long) {
        if (!isEnabled()) {
            return
        }
        events.trySend(LiveEvent.UserAcceptLm(userId, byUserId, songIId))
    }

    override fun onUserEnter(uid: Long) {
        events.trySend(LiveEvent.UserEnter(uid))
    }

    override fun onUserExit(uid: Long) {
        events.trySend(LiveEvent.UserExit(uid))
    }

    override fun onMessage(message: LiveChatMessage) {
        // A missing or non-numeric user id becomes 0.
        val userId = message.userId?.toLongOrNull() ?: 0L
        events.trySend(LiveEvent.UserMessage(userId, message.kliveTime, message.content))
    }

    override fun onTextMessage(text: String) {
        launch {
            sendMessageToWebJsHandler {
                put("method", "infoText")
                put("text", text)
            }
        }
    }

    override fun onEnableChanged(enabled: Boolean) {
        launch {
            sendMessageToWebJsHandler {
                put("method", "infoEnable")
                put("enable", enabled)
            }
        }
    }

    override fun setStateProvider(provider: AIQAStateProvider?) {
        stateProvider = provider
    }

    override fun stopExternalAudio() {
        stopExternalStream()
    }

    override fun onOpened(
        sampleRate: Int,
        channelCount: Int,
        duration: Float,
        fadeInDur: Float,
        fadeOutDur: Float,
        mixToRemote: Boolean,
    ) {
        // Starts the room's external source with the stream's format; its PCM is then pulled
        // through onExternalSourceAudioReady.
        okeLive.startExternalSource(sampleRate, channelCount, duration, fadeInDur, fadeOutDur, mixToRemote)
    }

    override fun onError() = stopExternalStream()

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {}

    /**
     * Recognition is switched off and the service stopped before serviceRef is cleared. With
     * serviceRef null, informAndNotify still passes on that service's last text.
     */
    internal suspend fun stopSpeechRecognition(code: Int = 0) {
        if (webRes !is LiveSong) return
        okeLive.setSpeechRecognizing(false)
        serviceRef?.stop(code)
        serviceRef = null
        sendMessageToWebJsHandler { put("method", "infoStopAsr") }
    }

    internal suspend fun startSpeechRecognition() {
        if (webRes !is LiveSong) return
        // Only one service at a time; a second start request is logged and ignored.
        if (serviceRef != null) {
            Logger.info("WebView\u8bf7\u6c42\u5f00\u59cb\u8bed\u97f3\u8bc6\u522b\uff0c\u4f46\u5f53\u524d\u6b63\u5728\u8bc6\u522b\u4e2d......")
            return
        }
        okeLive.setSpeechRecognizing(true)
        // This manager is the service's listener, so its results return through onInform,
        // onInformFailed and onInformException.
        serviceRef = AIQAService(this, firstRoomId(), webRes, roomId(), repository)
        sendMessageToWebJsHandler { put("method", "infoStartAsr") }
    }

    /**
     * 按直播播放进度把收到的事件转发给网页；带直播时间的事件在进度到达前先排队。
     */
    private fun collectInbound() {
        collectJob?.cancel("collectInbound")
        collectJob = launch(Dispatchers.Default) {
            // Earliest dueTime at the head; 11 is only the starting capacity.
            val queue = PriorityQueue<LiveEvent.Timed>(11, compareBy { it.dueTime })

            // At position 0 the collector polls every 100 ms. With an empty queue it waits up to
            // 60 s, since a new event wakes select anyway. Otherwise it waits until the head is
            // due, at least 1 ms: a head due at 5000 with now 4200 waits 800 ms.
            fun nextTimeout(now: Long): Long {
                if (now == 0L) return 100L
                val head = queue.peek() ?: return 60000L
                return (head.dueTime - now).coerceAtLeast(1L)
            }

            // Sends, in due order, every queued event whose dueTime is at or before now, and stops
            // at the first later one.
            suspend fun dispatchDue(now: Long) {
                while (true) {
                    val head = queue.peek()
                    if (head == null || head.dueTime > now) return
                    queue.poll()
                    head.dispatchToWeb()
                }
            }

            // Any failure ends the loop. Cancellation from release or a reload is expected and not
            // logged.
            runCatching {
                while (isActive) {
                    dispatchDue(okeLive.positionMillis())
                    val timeout = nextTimeout(okeLive.positionMillis())
                    // Wakes for whichever comes first: a new event (timed ones are queued, others
                    // sent at once) or the timeout, after which due events are sent.
                    select<Unit> {
                        events.onReceive { event ->
                            if (event is LiveEvent.Timed) queue.add(event) else event.dispatchToWeb()
                        }
                        onTimeout(timeout) {
                            dispatchDue(okeLive.positionMillis())
                        }
                    }
                }
            }.onFailure {
                if (it !is CancellationException) {
                    Logger.warn(it, "collectInbound")
                }
            }
        }
    }

    internal suspend fun syncTime(type: Int, time: Float) {
        // Type 1 fixes the time, types 0 and 2 let it run from now, and anything else clears it.
        // Example: type 1 with 3.25 stores Fixed(3250).
        timeSource = when (type) {
            1 -> CurrentTimeSource.Fixed((time * 1000).toLong())
            0, 2 -> CurrentTimeSource.Relative((time * 1000).toLong() - SystemClock.uptimeMillis())
            else -> CurrentTimeSource.None
        }
        sendMessageToWebJsHandler {
            put("method", "infoSyncTime")
            put("type", type)
            // Echoes the time just stored, or null if the page load did not enable time sync.
            put("currentTime", getCurrentTime())
        }
    }

    private fun dispatch(event: LiveSignal.Event) {
        Logger.info("dispatch $event")
        if (event is LiveSignal.Event.Action) {
            // Only Action events with code 8 reach the page; every other event is only logged.
            if (event.code != 8) {
                return
            }
            launch {
                sendMessageToWebJsHandler {
                    put("method", "infoLiveEvent")
                    put("event", event.toString())
                }
            }
        }
    }

    internal fun onWebError(body: String) {
        // The page asks for a full reload by putting reloadOrg in its error body; this reruns the
        // download and load pipeline.
        if (body.contains("reloadOrg")) {
            loadWebView(webView)
        }
    }

    internal suspend fun onWebLoadFinish(syncTime: Boolean) {
        // Set before the message so the page's later time queries follow its own syncTime choice.
        externalOpened = syncTime
        sendMessageToWebJsHandler {
            put("method", "infoAppLoadWebFinish")
            put("appVersion", AppInfo.versionName())
            put("userId", AccountManager.currentUserId().toString())
            put("roomId", roomId().toString())
            put("syncTime", syncTime)
            if (webRes is LiveSong) {
                put("singUserId", webRes.userId)
                put("songTime", webRes.songTime)
                put("otherData", webRes.otherData)
                put("liveId", webRes.liveId)
                put("songId", webRes.songId)
                put("songType", webRes.songType)
            }
        }
        // The collector starts only now, so room events queued while the page was loading are sent
        // once it can handle them.
        collectInbound()
        // The page hears the headset state now and at every plug or unplug.
        launch { headsetStateFlow().collect { sendHeadsetState(it) } }
    }

    private fun startAIQA() {
        // Checked once at call time. Activation then waits for the first true from readyFlow.
        if (isEnabled() && !isPaused()) {
            launch {
                okeLive.readyFlow().first { it }
                okeLive.setAIQAActive(true)
            }
        }
    }

    internal suspend fun playAudio(
        url: String?,
        st: Float,
        dur: Float,
        volume: Float,
        fadeIn: Float,
        fadeOut: Float,
        mixToRemote: Boolean,
    ) {
        if (url.isNullOrEmpty()) return
        if (url.startsWith("file://")) {
            val path = Uri.parse(url).path ?: return
            try {
                localPlayer.play(url, path, volume)
            } catch (e: Throwable) {
                Logger.error(e, "AIQA local audio play failed url=$url")
            }
            return
        }
        if (st < 0f) return
        if (dur < 0f) return
        if (webRes !is LiveSong || webRes.isSpecial || isPlayingLocal() || mixToRemote) {
            synchronized(lock) {
                try {
                    // Any open stream is closed first so only one reader feeds the external
                    // source. A failed open closes again, leaving audioStream null.
                    closeAudioStream()
                    val reader = AudioStreamReader(this.coroutineContext, this)
                    audioStream = reader
                    reader.open(url, st, dur, fadeIn, fadeOut, mixToRemote)
                } catch (e: Throwable) {
                    Logger.error(e, "AIQA network audio open failed url=$url")
                    closeAudioStream()
                }
            }
            return
        }
        try {
            // The player is created once and starts at the room's current volume; setVolume
            // changes it later.
            if (streamPlayer == null) {
                val player = StreamAudioPlayer(context)
                streamPlayer = player
                player.setVolume(okeLive.getVolume())
            }
            streamPlayer?.play(url, st, dur, volume, fadeIn, fadeOut)
        } catch (e: Throwable) {
            Logger.error(e, "AIQA streamPlayer play failed url=$url")
        }
    }

    /**
     * Failures are captured in the Result instead of being thrown, so a broken page call never
     * ends the coroutine that sends it.
     */
    private suspend fun sendMessageToWebJsHandler(
        builderAction: MutableMap<String, Any?>.() -> Unit,
    ): Result<Unit> = runCatching {
        val message = buildJsonMessage(builderAction)
        webView.callJsHandler(message)
    }

    /**
     * Sends the event's info message first, then an answer to any mic call the page is waiting on
     * for that user.
     */
    internal suspend fun LiveEvent.dispatchToWeb() {
        when (val event = this) {
            is LiveEvent.UserEnter -> sendMessageToWebJsHandler {
                put("method", "infoUserEnter")
                put("userId", event.userId)
            }

            is LiveEvent.UserExit -> sendMessageToWebJsHandler {
                put("method", "infoUserExit")
                put("userId", event.userId)
            }

            is LiveEvent.UserMessage -> sendMessageToWebJsHandler {
                put("method", "infoUserMessage")
                put("userId", event.userId)
                put("content", event.content)
            }

            is LiveEvent.UserReqLm -> sendMessageToWebJsHandler {
                put("method", "infoUserReqLm")
                put("userId", event.userId)
                put("songIId", event.songIId)
            }

            is LiveEvent.UserAcceptLm -> sendMessageToWebJsHandler {
                put("method", "infoUserAcceptLm")
                put("userId", event.userId)
                put("byUserId", event.byUserId)
                put("songIId", event.songIId)
            }

            is LiveEvent.UserExitLm -> {
                // The same user on both sides means the user left the mic; a different byUserId
                // means the user was removed by someone else.
                if (event.userId == event.byUserId) {
                    sendMessageToWebJsHandler {
                        put("method", "infoUserExitLm")
                        put("userId", event.userId)
                        put("songIId", event.songIId)
                    }
                } else {
                    sendMessageToWebJsHandler {
                        put("method", "infoUserKickLm")
                        put("userId", event.userId)
                        put("byUserId", event.byUserId)
                        put("songIId", event.songIId)
                    }
                }
            }

            else -> {}
        }
        micAnswer(this)?.let { sendMessage(it) }
    }

    /** The page's own mic calls by user; each is answered when the room's event for that user comes. */
    private val micCalls = ConcurrentHashMap<Long, InformAppType>()
    internal fun awaitMicEvent(userId: Long, call: InformAppType) { micCalls[userId] = call }

    /**
     * Join and accept are answered only when the waiting call matches exactly, since the
     * two-argument remove leaves a different call in place. An exit removes whatever call is
     * waiting and answers only reject or leave. Example: with ACCEPT_JOIN_MIC waiting for user 7,
     * a UserReqLm for 7 keeps it, and a later UserAcceptLm for 7 removes it and sends the accept
     * answer.
     */
    private fun micAnswer(event: LiveEvent): ((MutableMap<String, Any>) -> Unit)? = when (event) {
        is LiveEvent.UserReqLm -> JoinMicResponseBuilder(event).takeIf { micCalls.remove(event.userId, InformAppType.INFORM_APP_JOIN_MIC) }
        is LiveEvent.UserAcceptLm -> AcceptJoinMicResponseBuilder(event).takeIf { micCalls.remove(event.userId, InformAppType.INFORM_APP_ACCEPT_JOIN_MIC) }
        is LiveEvent.UserExitLm -> when (micCalls.remove(event.userId)) {
            InformAppType.INFORM_APP_REJECT_JOIN_MIC -> RejectJoinMicResponseBuilder(event)
            InformAppType.INFORM_APP_LEAVE_MIC -> LeaveMicResponseBuilder(event)
            else -> null
        }
        else -> null
    }

    /**
     * Parses the comma-separated types, dropping non-integers and unsupported types. Example:
     * "3,x,5" gives [3, 5] if both are supported. An empty or missing list falls back to a single
     * default.
     */
    private fun LiveRoomController.fillRoomIds(): Array<Int> {
        val types = roomInfo.value.aiqaTypes
            ?.split(",")
            ?.mapNotNull { it.toIntOrNull() }
            ?.filter { AIQAService.isSupported(it) }
            ?: emptyList()
        return types.ifEmpty { listOf(2) }.toTypedArray()
    }

    internal fun stopAudio(url: String? = null, fadeOut: Float = 0f) {
        if (!url.isNullOrEmpty() && url.startsWith("file://")) {
            try {
                localPlayer.stop(url)
            } catch (e: Throwable) {
                Logger.error(e, "AIQA local audio stop failed url=$url")
            }
            return
        }
        launch {
            try {
                streamPlayer?.stop(fadeOut)
            } catch (e: Throwable) {
                Logger.error(e, "AIQA streamPlayer stop failed fadeOut=$fadeOut")
            }
        }
        synchronized(lock) {
            closeAudioStream(fadeOut)
        }
    }

    internal fun openSongAIQA(songId: String?, songType: Int) {
        // A null or empty id is ignored, and only songType 8 is handled.
        val id = songId?.takeIf { it.isNotEmpty() } ?: return
        if (songType == 8) {
            launch {
                // Falls back to a SongAIQA holding just the id when the repository has no such
                // song.
                okeLive.showSongAIQA(webView, repository.song(id)?.let { with(RoomEntityMapper) { it.toSongAIQA() } } ?: SongAIQA(id))
                sendMessage(AddSongResponseBuilder(this@AIQAManagerImpl, AddSongRequest.SongItem(id, songType)))
            }
        } else {
            Logger.warnLazy { "AIQA unsupported songType=$songType" }
        }
    }

    private fun stopExternalStream(fadeOut: Float = 0f) {
        synchronized(lock) {
            closeAudioStream(fadeOut)
        }
    }

    /**
     * Callers hold lock. The source stop and the reader close are caught separately, so the reader
     * is still closed and cleared if stopping the source throws.
     */
    private fun closeAudioStream(fadeOut: Float = 0f) {
        try {
            okeLive.stopExternalSource(fadeOut)
        } catch (e: Throwable) {
            Logger.error(e, "AIQA stopExternalSource failed fadeOut=$fadeOut")
        }
        try {
            audioStream?.close()
        } catch (e: Throwable) {
            Logger.error(e, "AIQA audioStream close failed")
        }
        audioStream = null
    }

    private fun notifyPlayerState() {
        onOkePlayerStateChange(playerState)
    }

    /**
     * A null time counts as 0, so it is due at once.
     */
    private val LiveEvent.Timed.dueTime: Long
        get() = kliveTime ?: 0L

    private fun firstRoomId(): Int = roomIdList.first()

    private fun isPaused(): Boolean = stateProvider?.isPaused() ?: false

    private fun isPlayingLocal(): Boolean = stateProvider?.currentSession()?.isLocalPlay() ?: false

    private fun roomId(): Int = okeLive.roomInfo.value.roomId

    private fun isEnabled(): Boolean = stateProvider?.isEnabled() ?: false

    /**
     * The old collector is cancelled because the reloaded page must report its load again before
     * events flow. The loading page shows while the bundle downloads. If copy, unzip or finding
     * the index page fails, the remote page loads. Download results other than Failed or Completed
     * leave the loading page in place.
     */
    private fun loadWebView(view: AIQAWebView) {
        launch(Dispatchers.Main) {
            suspend fun loadRemote() {
                view.loadPage(webRes.url)
            }

            collectJob?.cancel("loadWebView")
            collectJob = null
            view.setOnPageFinished { notifyPageLoaded() }
            view.loadPage(webRes.loadingUrl)
            when (val result = repository.downloadResource(webRes.resource)) {
                is ResDownloader.DownloadResult.Failed -> loadRemote()

                is ResDownloader.DownloadResult.Completed -> {
                    val name = webRes.cacheName
                    // The previous extraction is deleted first so files from an older bundle
                    // cannot mix with the new one.
                    FileUtils.deleteFile(File(FileUtils.cacheDir(name)))
                    val zipPath = FileUtils.cachePath(name, "${webRes.resName}.zip")
                    val unzipPath = FileUtils.cachePath(name, "${webRes.resName}")
                    if (File(result.filePath).copyToFile(File(zipPath)) && FileUtils.unzip(zipPath, unzipPath)) {
                        val absolutePath = FileUtils.findFile(File(unzipPath), "${webRes.index}.html")?.absolutePath
                        if (absolutePath != null) {
                            startAIQA()
                            view.loadPage("file://$absolutePath")
                            return@launch
                        }
                    } else {
                        // A copy or unzip failure also deletes the downloaded file, so the next
                        // attempt starts fresh.
                        FileUtils.deletePath(result.filePath)
                        FileUtils.deleteFile(File(FileUtils.cacheDir(name)))
                    }
                    loadRemote()
                }

                else -> {}
            }
        }
    }

    private fun notifyPageLoaded() {
        launch {
            sendMessageToWebJsHandler { put("method", "infoPageLoaded") }
        }
    }

    internal fun onJsCall(call: JsCallBridge.JsCall) {
        launch { call.handle(this@AIQAManagerImpl) }
    }

    private fun informAndNotify(service: AIQAService<*>, text: String, isFinal: Boolean) {
        launch {
            // A service that a newer one has replaced is ignored; a stopped one still gives its final text.
            if (serviceRef != null && serviceRef !== service) return@launch
            sendMessageToWebJsHandler {
                put("method", "infoAsrResult")
                put("text", text)
                put("isFinal", isFinal)
            }
        }
    }

    /**
     * Seconds to milliseconds, for example 12.345 gives 12345.
     */
    private suspend fun LiveRoomController.positionMillis(): Long =
        (getCurrentPosition(true) * 1000).toLong()

    // For InformHandler and the reply builders.
    internal val resources = AIQAResources(okeLive)
    /**
     * Holds 64 events; when full, the oldest unread event is dropped so senders never suspend.
     */
    private val pageEvents = Channel<WebPageEvent>(64, BufferOverflow.DROP_OLDEST)
    /** What the page asks of the room (input text, user panel, go back, join mic, ...); the oldest unread go first. */
    val webPageEvents: ReceiveChannel<WebPageEvent> get() = pageEvents
    internal fun webEvents(): SendChannel<WebPageEvent> = pageEvents
    internal fun getLiveRoomController() = okeLive
    internal fun audioManager() = SystemVolume(context)
    internal fun getSystemVolume() = audioManager().getSystemVolume()
    internal suspend fun sendMessage(builder: (MutableMap<String, Any?>) -> Unit) = sendMessageToWebJsHandler(builder)
    /**
     * Both overloads take a Function1 and would clash on the JVM without distinct names. This one
     * fills a non-null map, then copies it into the message.
     */
    @JvmName("sendStrictMessage")
    internal suspend fun sendMessage(builder: (MutableMap<String, Any>) -> Unit) =
        sendMessageToWebJsHandler { putAll(mutableMapOf<String, Any>().also(builder)) }
    internal suspend fun sendHeadsetState(inserted: Boolean) = sendMessage(HeadsetInsertedBuilder(inserted))
    /**
     * Waits until the room reports ready before telling the page to start speaking.
     */
    internal suspend fun notifyRecorderReady() {
        okeLive.readyFlow().first { it }
        sendMessage(StartSpeechBuilder)
    }
    internal fun onViewDetached() {
        launch { sendMessage(WebViewClosedBuilder) }
    }
    internal inner class AddSongCallback(private val item: AddSongRequest.SongItem) {
        /**
         * The room id is read when the payload is built, not when the callback is created.
         */
        fun toPayload() = buildJsonMessage { put("songId", item.songId); put("songType", item.songType); put("roomId", roomId()) }
    }

    internal fun buildJsonMessage(builderAction: MutableMap<String, Any?>.() -> Unit): String {
        return GsonHolder.encode(buildMap<String, Any?>(builderAction))
    }
}
