/*
 * Tests AIQAManagerImpl, which bridges a game web page and a live room. It uses a room stub made
 * with a dynamic proxy, and it also tests the audio helpers the manager relies on. The Page shadow
 * takes over WebView.evaluateJavascript, so every message the manager sends to the page is parsed
 * and kept in order. js feeds a call into the page's JsCallBridge as the page would, and reply
 * polls those messages for the newest one with a given method. Most tests call loaded first, so
 * the start-up messages are out of the way before a test's own messages are checked. The stub
 * answers from the volatile fields, which tests change to steer the manager.
 */
package com.app.hero.ui.page.live.utils

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import apiserver.ApiServer
import com.app.hero.ui.page.live.LiveActivity
import com.app.hero.model.LiveSong
import com.app.hero.ui.page.live.LevelInfo
import com.app.hero.ui.page.live.RoomInfo
import com.app.hero.ui.page.live.song.SongAIQA
import com.app.hero.ui.page.live.utils.AIQAManagerImpl.LiveEvent
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.welrafen.kaudio.KAudio
import env.AppEnv
import com.welrafen.okelive.OkeLive
import com.welrafen.okelive.OkePlayerListener
import com.welrafen.okelive.OkePlayerState
import java.io.File
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import liveserver.LiveServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource
import session.SessionManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AIQATest.Page::class])
class AIQATest {
    /** The page: keeps every message the app hands to callJsHandler. */
    @Implements(WebView::class)
    class Page : ShadowWebView() {
        /**
         * Messages are kept in the order in which evaluateJavascript received them.
         */
        val sent = mutableListOf<JsonObject>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // The script has the form callJsHandler(<JSON string>): the text after the prefix,
            // less its closing parenthesis, is unquoted as a JSON string and then parsed as an
            // object, so callJsHandler("{\"method\":\"x\"}") gives {"method":"x"}.
            val text = JsonParser.parseString(script.substringAfter("callJsHandler(").dropLast(1)).asString
            sent += JsonParser.parseString(text).asJsonObject
        }
    }

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Synchronized, because the proxy records calls from whichever thread invokes the stub.
     */
    private val calls = java.util.Collections.synchronizedList(mutableListOf<String>())
    /**
     * Returned by getCurrentPosition; tests raise it to release events that are waiting for their
     * live time.
     */
    @Volatile private var position = 1f
    @Volatile private var shown: SongAIQA? = null
    @Volatile private var chat: List<Any?>? = null
    private val managers = mutableListOf<AIQAManagerImpl>()
    /**
     * The stub reports room 9 with aiqaTypes "2" and is always ready. It gives level n the icon
     * "lv<n>.png" and answers 0.5 for both volumes. It records the song passed to showSongAIQA and
     * all the arguments of sendChatMessage.
     */
    private val room = fake(LiveRoomController::class.java) { name, args ->
        when (name) {
            "getCurrentPosition" -> position
            "getRoomInfo" -> MutableStateFlow(RoomInfo(roomId = 9, aiqaTypes = "2"))
            "readyFlow" -> MutableStateFlow(true)
            "getLevelInfo" -> LevelInfo(args[0] as Int, "lv${args[0]}.png")
            "getVoiceVolume", "getVolume" -> 0.5f
            "showSongAIQA" -> { shown = args[1] as SongAIQA; null }
            "sendChatMessage" -> { chat = args.toList(); null }
            else -> null
        }
    }

    /**
     * Every invoked method name goes into calls before the answer is taken.
     */
    private fun <T> fake(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
            calls += m.name
            // No-argument methods pass a null array, which becomes empty; a null answer becomes
            // false or zero for primitive return types, because a proxy returning null there
            // throws NullPointerException.
            answer(m.name, a ?: emptyArray()) ?: when (m.returnType) {
                Boolean::class.java -> false
                Int::class.java -> 0
                Long::class.java -> 0L
                Float::class.java -> 0f
                else -> null
            }
        },
    )

    /**
     * Each manager gets its own AIQARepository and LiveUserManager and is recorded so that stop
     * can release it.
     */
    private fun open(res: AIQAWebRes) = AIQAManagerImpl(context, room, res, AIQARepository(), LiveUserManager(AIQARepository())).also { managers += it }

    private val AIQAManagerImpl.page get() = Shadow.extract<Page>(getWebView())

    /**
     * The page's "AndroidInterface" object is the JsCallBridge, so this sends a call exactly as
     * page script would.
     */
    private fun AIQAManagerImpl.js(body: String) =
        (page.getJavascriptInterface("AndroidInterface") as JsCallBridge).handleJSCall(body)

    private fun until(what: String, cond: () -> Boolean) {
        // Eight-second deadline; each round advances the looper clock 5 ms and sleeps 5 ms, so
        // work scheduled on the looper and work on threads both move forward.
        val end = System.currentTimeMillis() + 8000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
    }

    private fun AIQAManagerImpl.reply(method: String): JsonObject {
        until(method) { page.sent.any { it["method"]?.asString == method } }
        // last, so a method answered more than once yields its newest reply.
        return page.sent.last { it["method"]?.asString == method }
    }

    private fun AIQAManagerImpl.loaded(): AIQAManagerImpl = apply {
        // The local package counts as loaded when the WebView's last URL ends in index.html.
        until("package") { page.lastLoadedUrl?.endsWith("index.html") == true }
        // Reports the page as loaded; the manager is expected to answer with a load-finished
        // message and a headset reply whose result is false.
        js("""{"method":"informAppLoadWebFinish","syncTime":true}""")
        reply("infoAppLoadWebFinish")
        assertEquals(false, reply("infoAppHeadsetInsertedResponse")["result"].asBoolean)
    }

    @Before
    fun start() {
        ApiServer.start()
        AppEnv.init(context)
        // Signed in as 1001, the user that the Game resources in these tests name.
        SessionManager.getInstance().signIn("1001", "key", "Host", "")
    }

    @After
    fun stop() = managers.forEach { it.release() }

    @Test
    fun jsCallGetsItsJsonAnswer() {
        val game = open(AIQAWebRes.Game(2, 1001))
        game.js("""{"method":"informAppSupportAudio"}""")
        assertEquals(true, game.reply("infoAppSupportAudioResponse")["data"].asBoolean)
        // An encoded call is expected to be handled like a plain one.
        game.js(JsCallCodec.encode("""{"method":"informAppGetUserInfo","userId":"1001"}"""))
        // The reply's data is itself a JSON string and is parsed a second time.
        val user = JsonParser.parseString(game.reply("infoAppUserInfoResponse")["data"].asString).asJsonObject
        assertEquals("Ayla", user["userName"].asString)
        assertEquals("dress/crown.png", user["headDress"].asString)
        // lv12.png comes from the stub's getLevelInfo answer for level 12.
        assertEquals("lv12.png", user["userlvUrl"].asString)
        game.js("""{"method":"informAppGetMicVolume"}""")
        assertEquals(0.5f, game.reply("infoAppMicVolumeResponse")["volume"].asFloat)
        // A chat line from the page goes to the room with its own alert flag.
        game.js("""{"method":"informAppSendMessage","data":"hi","userIds":"7","alert":true}""")
        until("chat") { chat != null }
        // The userIds string "7" arrives as a list holding 7L, and the alert flag is passed
        // through as the third argument.
        assertEquals(listOf("hi", listOf(7L), true), chat)
    }

    @Test
    fun gamePageAsksForTextAndGetsWhatTheUserTyped() {
        // A full activity for room 33 with its own controller, torn down at the end, since it is
        // not among managers.
        val page = Robolectric.buildActivity(LiveActivity::class.java, Intent().putExtra(LiveActivity.EXTRA_ROOM_ID, 33)).setup()
        val room = page.get().viewModel.controller
        until("game") { room.readyFlow().value && room.aiqaWebView.value != null }
        (shadowOf(room.aiqaWebView.value).getJavascriptInterface("AndroidInterface") as JsCallBridge)
            .handleJSCall("""{"method":"informAppInputText","data":"Paris"}""")
        // The text call is expected to open an input dialog, and confirming it answers the page
        // with "Paris".
        until("input") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val sent = Shadow.extract<Page>(room.aiqaWebView.value).sent
        until("answer") { sent.any { it["method"]?.asString == "infoAppInputTextResponse" } }
        assertEquals("Paris", sent.last { it["method"]?.asString == "infoAppInputTextResponse" }["result"].asString)
        page.pause().stop().destroy()
    }

    @Test
    fun gameAsksForASongTheServerDescribes() {
        // A song request with songId q1 and songType 8; the stub's showSongAIQA records what the
        // manager fetched for it.
        val game = open(AIQAWebRes.Game(2, 1001)).apply { js("""{"method":"informAppAddSong","songId":"q1","songType":8}""") }
        until("song") { shown != null }
        assertEquals("Moon River" to "Ayla", shown!!.songName to shown!!.singers)
        // The answer's data has to go through JsCallCodec.unpack before it parses as JSON.
        val answer = JsonParser.parseString(JsCallCodec.unpack(game.reply("infoAppAddSongResponse")["data"].asString)).asJsonObject
        assertEquals("q1", answer["songId"].asString)
    }

    @Test
    fun roomOpensItsGameAndPassesItsEvents() {
        // A real controller for room 31; its private aiqa field is read by reflection until the
        // controller has created its manager.
        val room = LiveRoomControllerImpl(context, 31).apply { enter() }
        val field = LiveRoomControllerImpl::class.java.getDeclaredField("aiqa").apply { isAccessible = true }
        until("game") { field.get(room) != null }
        val game = (field.get(room) as AIQAManagerImpl).loaded()
        until("connected") { room.readyFlow().value }
        val pushed = mutableListOf<String>()
        val guest = LiveServer.room(31).connect(mapOf("userId" to 1077)) { pushed += it }
        val enters = { game.page.sent.filter { it["method"]?.asString == "infoUserEnter" }.map { it["userId"].asInt } }
        // Both the signed-in host and the guest are expected as user-enter events, in that order.
        until("enter") { enters().size == 2 }
        assertEquals(listOf(1001, 1077), enters())
        // A link-mic request whose userIds lists the guest twice is expected to reach the page as
        // a request from 1077.
        guest.send("lmsg", mapOf("msg" to LiveMsg(content = "lm:Request:1", userIds = listOf("1077", "1077"))))
        assertEquals(1077, game.reply("infoUserReqLm")["userId"].asInt)
        // Chat carries its sender's live time; the page gets it once the room's position is there.
        LiveServer.room(31).push("song", mapOf("queueId" to 9, "songId" to "s9", "userId" to "1001"))
        guest.send("chat", mapOf("msg" to LiveMsg(content = "later", userIds = listOf("1077")), "kliveTime" to 400))
        // After 200 ms of looper time the room's position is 200, so the host's own line is
        // stamped 200 while the guest's 400 line keeps waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        runBlocking { room.sendText("now") }
        val stamped = JsonParser.parseString(pushed.last { "now" in it }).asJsonObject["d"].asJsonObject
        assertEquals(200L, stamped["kliveTime"].asLong)
        val chats = { game.page.sent.filter { it["method"]?.asString == "infoUserMessage" }.map { it["content"].asString } }
        until("chat") { chats().size == 2 }
        // "now" reaches the page before "later" because the earlier-sent line waits for its live
        // time of 400.
        assertEquals(listOf("now", "later"), chats())
        // A room notice is expected to give both an infoText message and an infoEnable message set
        // to true.
        LiveServer.room(31).push("notice", "Quiz starts")
        assertEquals("Quiz starts", game.reply("infoText")["text"].asString)
        assertEquals(true, game.reply("infoEnable")["enable"].asBoolean)
        // Playing the source "none" is expected to report the Buffering state to the page.
        room.play("none")
        assertEquals("Buffering", game.reply("infoPlayerStateChange")["state"].asString)
        room.release()
    }

    @Test
    fun packageLoadsOrFallsBackToTheRemotePage() {
        val game = open(AIQAWebRes.Game(2, 1001))
        // Game 2 has a local package, loaded from a file URL ending in index.html.
        until("local package") { game.page.lastLoadedUrl?.startsWith("file:") == true && game.page.lastLoadedUrl.endsWith("/index.html") }
        // Game 5 has none, so the manager is expected to load the resource's remote url instead.
        val none = AIQAWebRes.Game(5, 1001)
        val fallback = open(none)
        until("remote page") { fallback.page.lastLoadedUrl == none.url }
    }

    @Test
    fun eventsWaitForTheirLiveTime() {
        val game = open(AIQAWebRes.Game(2, 1001)).loaded()
        // The message is held while position is 1, while the user-enter event goes through at
        // once.
        game.onMessage(LiveChatMessage("7", 5000, "hi"))
        game.onUserEnter(8)
        game.reply("infoUserEnter")
        // The infoUserEnter reply shows that the queue has been processed past the message, so the
        // message's absence means it is being held.
        assertTrue(game.page.sent.none { it["method"].asString == "infoUserMessage" })
        // Raising the position to 6 releases the held message when the next event is handled.
        position = 6f
        game.onUserExit(8)
        assertEquals("hi", game.reply("infoUserMessage")["content"].asString)
        // The exit is sent after the enter, in the order the events came in.
        assertTrue(game.page.sent.indexOfFirst { it["method"].asString == "infoUserExit" } >
            game.page.sent.indexOfFirst { it["method"].asString == "infoUserEnter" })
    }

    @Test
    fun micEventsOnlyWhileEnabled() {
        var enabled = false
        val game = open(AIQAWebRes.Game(2, 1001)).loaded()
        // isEnabled reads the local variable at each call, so flipping it later takes effect
        // without rebuilding the stub.
        game.setStateProvider(fake(AIQAStateProvider::class.java) { name, _ -> if (name == "isEnabled") enabled else null })
        // Mic requests are dropped while the provider says disabled; the later user-enter reply
        // shows that the request was already handled.
        game.onUserRequestMic(5, 1)
        game.onUserEnter(1)
        game.reply("infoUserEnter")
        assertTrue(game.page.sent.none { it["method"].asString == "infoUserReqLm" })
        enabled = true
        game.onUserRequestMic(5, 1)
        // An exit whose second id equals the user counts as leaving, and one with a different id
        // counts as a kick by that id.
        game.onUserExitMic(5, 5, 1)
        game.onUserExitMic(5, 6, 1)
        game.reply("infoUserReqLm")
        assertEquals(5, game.reply("infoUserExitLm")["userId"].asInt)
        assertEquals(6, game.reply("infoUserKickLm")["byUserId"].asInt)
        // The page's own mic calls are answered when the room's event for that user comes, and only then.
        assertTrue(game.page.sent.none { it["method"].asString.endsWith("MicResponse") })
        // The page's accept and leave calls stay pending until the room's matching events come in,
        // which the assertion above checks.
        game.js("""{"method":"informAppAcceptJoinMic","requestUserId":"7"}""")
        game.js("""{"method":"informAppLeaveMic","leaveUserId":"8"}""")
        // Accepting 7 by 1001 answers the pending accept call with opUserId 1001, and 8's exit
        // answers the pending leave call.
        game.onUserAcceptMic(7, 1001, 1)
        game.onUserExitMic(8, 1001, 1)
        assertEquals(1001, game.reply("infoAppAcceptJoinMicResponse")["opUserId"].asInt)
        assertEquals(8, game.reply("infoAppLeaveMicResponse")["userId"].asInt)
    }

    @Test
    fun syncTimeTypes() {
        val game = open(AIQAWebRes.Game(2, 1001)).loaded()
        fun sync(type: Int, time: Float): Float {
            // Clearing the messages makes each reply read this call's answer only.
            game.page.sent.clear()
            game.js("""{"method":"informAppSyncGameTime","type":$type,"time":$time}""")
            return game.reply("infoSyncTime")["currentTime"].asFloat
        }
        // Type 1 is expected to echo the time exactly, types 2 and 0 to come back within 0.5, and
        // an unknown type 9 to give 0.
        assertEquals(1.25f, sync(1, 1.25f))
        assertEquals(10f, sync(2, 10f), 0.5f)
        assertEquals(20f, sync(0, 20f), 0.5f)
        assertEquals(0f, sync(9, 3f))
    }

    @Test
    fun speechAndMixedAudioOfAnAiqaSong() {
        // The stub song has type 8 and belongs to 1001, the signed-in user.
        val song = fake(LiveSong::class.java) { name, _ -> mapOf("getSongType" to 8, "getUid" to 1001L, "getUserId" to "1001")[name] }
        val game = open(AIQASong(song)).loaded()
        game.js("""{"method":"informAppStartSpeech"}""")
        game.reply("infoStartAsr")
        // 32000 bytes is 16000 16-bit samples, and the write position steps by 2, so the samples
        // alternate between +9000 and -9000; at 16 kHz mono that is the 1000 ms the reply reports.
        val loud = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN).apply { while (hasRemaining()) putShort((if (position() % 4 == 0) 9000 else -9000).toShort()) }
        game.onPcmBytes(loud.array())
        assertEquals("voice 1000 ms", game.reply("infoAsrResult")["text"].asString)
        game.js("""{"method":"informAppStopSpeech"}""")
        game.reply("infoStopAsr")
        until("final text") { game.page.sent.any { it["isFinal"]?.asBoolean == true } }
        // Speech recognition is expected to tell the room through setSpeechRecognizing.
        assertTrue("setSpeechRecognizing" in calls)

        // Playing a clip of the user's own song is expected to start the room's external source.
        game.js("""{"method":"informAppPlayAudio","url":"${ApiServer.start()}/aiqa/tone?freq=440&ms=300","dur":1}""")
        until("external source") { "startExternalSource" in calls }
        // Polls with a 640-byte buffer until the external source starts returning PCM.
        until("pcm") { game.onExternalSourceAudioReady(ByteBuffer.allocate(640), 50) > 0 }
    }

    @Test
    fun clipPlaysWithItsFadeInAndStopsWithAFade() {
        val written = AtomicInteger()
        // Counts every byte the player writes to an AudioTrack.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.addAndGet(data.size) }
        val song = fake(LiveSong::class.java) { name, _ -> mapOf("getSongType" to 8, "getUid" to 2002L, "getUserId" to "2002")[name] }
        // Another user's AIQA song, a clip not mixed to the room: the stream player (ExoPlayer) plays it.
        val game = open(AIQASong(song)).loaded()
        // st 0.5 and dur 1 take one second out of the two-second tone, played without mixing to
        // the room.
        game.js("""{"method":"informAppPlayAudio","url":"${ApiServer.start()}/aiqa/tone?freq=440&ms=2000","st":0.5,"dur":1,"fadeIn":0.2,"mixToRemote":false}""")
        until("player") { field(game, "streamPlayer") != null }
        // Both fields are private and are read by reflection; isInitialized is checked before
        // value so the poll does not create the player.
        val player = field(field(game, "streamPlayer")!!, "playerLazy") as Lazy<*>
        val exo = { player.value as ExoPlayer }
        until("clip played") { player.isInitialized() && exo().playbackState == Player.STATE_ENDED }
        // 32000 bytes matches one second of the tone as 16-bit mono at 16 kHz, the clip's dur.
        assertEquals(32000, written.get())
        // Ten rounds of 20 ms give the 0.2 s fade-in time to finish before the volume is checked.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
        assertEquals(null, exo().playerError)
        assertEquals(1f, exo().volume)
        val stopAt = SystemClock.uptimeMillis()
        game.js("""{"method":"informAppStopAudio","fadeOut":0.4}""")
        until("faded out") { exo().mediaItemCount == 0 }
        // A fadeOut of 0.4 keeps the player going for at least 400 ms of uptime before its items
        // are cleared, and leaves the volume at 0.
        assertTrue(SystemClock.uptimeMillis() - stopAt >= 400)
        assertEquals(0f, exo().volume)
        // The next clip, without fades, is heard at full volume again.
        game.js("""{"method":"informAppPlayAudio","url":"${ApiServer.start()}/aiqa/tone?freq=440&ms=500","st":0,"dur":0.2,"mixToRemote":false}""")
        until("replayed") { exo().mediaItemCount == 1 && exo().playbackState == Player.STATE_ENDED }
        assertEquals(1f, exo().volume)
    }

    @Test
    fun localClipPlaysUntilItEnds() {
        // The tone is saved as a wav file in the cache directory for a local file URL.
        val wav = File(context.cacheDir, "clip.wav").apply { writeBytes(URL("${ApiServer.start()}/aiqa/tone?freq=440&ms=300").readBytes()) }
        // ShadowMediaPlayer needs media info registered for the data source: a 300 ms duration and
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(wav)), ShadowMediaPlayer.MediaInfo(300, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects the shadow of every MediaPlayer the manager creates.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val game = open(AIQAWebRes.Game(2, 1001)).loaded()
        game.js("""{"method":"informAppPlayAudio","url":"file://${wav.path}","volume":0.4}""")
        until("playing") { players.firstOrNull()?.isReallyPlaying == true }
        // The call's volume of 0.4 is expected on the player's left channel.
        assertEquals(0.4f, players[0].leftVolume)
        // The player is expected to be released once the 300 ms clip ends.
        until("released at its end") { players[0].state == ShadowMediaPlayer.State.END }
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses.
     */
    private fun field(owner: Any, name: String): Any? = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    @Test
    fun audioStreamReaderOpensReadsAndCloses() {
        val statuses = mutableListOf<Int>()
        var opened = ""
        var errors = 0
        // Records each status change and the sample rate and channel count given to onOpened, and
        // counts errors.
        val reader = AudioStreamReader(Dispatchers.IO, object : AudioStreamReader.Callback {
            override fun onStatusChanged(status: Int) { statuses += status }
            override fun onOpened(sampleRate: Int, channelCount: Int, duration: Float, fadeInDur: Float, fadeOutDur: Float, mixToRemote: Boolean) { opened = "$sampleRate/$channelCount" }
            override fun onError() { errors++ }
        })
        reader.open("${ApiServer.start()}/aiqa/tone?freq=440&ms=200", 0f, 0.1f, 0f, 0f, true)
        assertEquals("16000/1", opened)
        val buffer = ByteBuffer.allocate(8000)
        // 3200 bytes is 0.1 s of 16-bit mono at 16000 Hz, so the read stops at the 0.1 passed to
        // open.
        assertEquals(3200, reader.read(buffer, 100))
        // Once that span has been read, the next read returns -1.
        assertEquals(-1, reader.read(buffer, 100))
        reader.close()
        // After close, read returns -1.
        assertEquals(-1, reader.read(ByteBuffer.allocate(10), 10))
        assertEquals(listOf(1, 2, 3, 0), statuses)
        // An open still waiting for its stream when close comes is stale: its result is dropped.
        opened = ""
        // A bare socket on a free port accepts the connection and holds back any reply until close
        // has run.
        val server = ServerSocket(0)
        // open blocks until the stream answers, so it runs on its own thread.
        val late = thread { reader.open("http://127.0.0.1:${server.localPort}/tone", 0f, 0.1f, 0f, 0f, true) }
        server.use { it.accept() }.use { client ->
            reader.close()
            val wav = URL("${ApiServer.start()}/aiqa/tone?freq=440&ms=200").readBytes()
            // A minimal HTTP response with the tone is then sent, and join waits for the stale
            // open to return.
            client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${wav.size}\r\n\r\n".toByteArray() + wav)
            late.join()
        }
        // The stale open never reached onOpened, and its statuses show only a start and a return
        // to 0.
        assertEquals("", opened)
        assertEquals(-1, reader.read(buffer.clear(), 100))
        assertEquals(listOf(1, 2, 3, 0, 1, 0), statuses)
        // A resource the server does not have is expected to produce exactly one onError.
        reader.open("${ApiServer.start()}/aiqa/none", 0f, 0f, 0f, 0f, true)
        assertEquals(1, errors)
    }

    @Test
    fun buildersFillTheirMessages() {
        // Each builder is a function over a mutable map, so applying it to an empty map shows
        // exactly what it writes.
        fun build(b: (MutableMap<String, Any>) -> Unit) = mutableMapOf<String, Any>().also(b)
        assertEquals(mapOf("method" to "infoAppJoinMicResponse", "code" to 0, "success" to true, "userId" to 4L), build(JoinMicResponseBuilder(LiveEvent.UserReqLm(4, 1))))
        // An opUserId of 0 is left out of the map, while 6 is written.
        assertEquals(null, build(AcceptJoinMicResponseBuilder(LiveEvent.UserAcceptLm(4, 0, 1)))["opUserId"])
        assertEquals(6L, build(RejectJoinMicResponseBuilder(LiveEvent.UserExitLm(4, 6, 1)))["opUserId"])
        assertEquals("infoAppLeaveMicResponse", build(LeaveMicResponseBuilder(LiveEvent.UserExitLm(4, 4, 1)))["method"])
        assertEquals(true, build(InputTextBuilder("x"))["isInput"])
        // With type 1 the sync message writes no time key.
        val sync = mutableMapOf<String, Any?>().also(SyncGameTimeMessage(1, open(AIQAWebRes.Game(2, 1001))))
        assertEquals(null, sync["time"])
    }

    @Test
    fun liveSdkFunctionsRunThroughTheStandIn() {
        val states = mutableListOf<OkePlayerState>()
        var pulled = 0
        var micBytes = 0
        val sdk = OkeLive(context)
        sdk.setOkePlayerListener(object : OkePlayerListener {
            override fun onOkePlayerStateChange(state: OkePlayerState) { synchronized(states) { states += state } }
            override fun onExternalSourceOpen(sampleRate: Int, channelCount: Int) = Unit
            // Consumes everything offered by moving the position to the limit, and counts the
            // bytes pulled.
            override fun onExternalSourceAudioReady(buffer: ByteBuffer, timeoutMilliseconds: Long) = buffer.remaining().also { pulled += it; buffer.position(buffer.limit()) }
            override fun onPcmBytes(bytes: ByteArray) { micBytes += bytes.size }
        })
        sdk.volumeScale = 0.25f
        assertEquals(0.25f, sdk.volumeScale)
        sdk.highDefinition = true
        // An external source of 16000 Hz mono with 0.1 should be pulled for 3200 bytes, 0.1 s of
        // 16-bit samples, before the Close state.
        sdk.startExternalSource(16000, 1, 0.1f)
        // With 16k buffer output switched on, microphone PCM reaches onPcmBytes; it is switched
        // off again once bytes have arrived.
        sdk.is16kBufOut = true
        until("pulled") { synchronized(states) { OkePlayerState.Close in states } && micBytes > 0 }
        sdk.is16kBufOut = false
        assertEquals(3200, pulled)
        assertEquals(false, runBlocking { headsetStateFlow().first() })
        // setVoiceVolume followed by applyVolume is expected to push 0.3 into KAudio.voiceVolume.
        runBlocking { VolumeController().apply { setVoiceVolume(0.3f); applyVolume() } }
        assertEquals(0.3f, KAudio.voiceVolume)
    }
}
