/*
 * Exercises LiveRoomControllerImpl against the local ApiServer and LiveServer. Each test signs in
 * user 2001, enters a fresh room and waits until it is ready, then checks room info, the song
 * countdown, challenge results, gifts, entry animations, audio tuning or RtmpPlayer. Server
 * replies and countdown ticks run on the main looper, so tests advance it with await or idleFor.
 * The room's listener gathers text messages into texts for the challenge tests, and release tears
 * the room down after each test.
 */
package com.app.hero.ui.page.live.utils

import android.net.Uri
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import apiserver.ApiServer
import com.app.hero.model.LiveSong
import com.app.hero.model.MemberInfo
import com.app.hero.ui.page.live.RoomEntityMapper.carAnimPath
import com.app.hero.ui.page.live.RoomEntityMapper.giftIconPath
import entity.GiftMessageEntity
import gift.GiftInfo
import java.io.File
import java.net.URI
import kotlinx.coroutines.launch
import liveserver.LiveServer
import resource.ResourceStore
import com.app.hero.ui.page.live.RoomAniSwitch
import com.app.hero.ui.page.live.RoomInfo
import com.welrafen.okelive.OkeLive
import env.AppEnv
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import com.welrafen.kaudio.KAudio
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import session.SessionManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RoomTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var room: LiveRoomControllerImpl
    /**
     * Content of every text message the listener receives, in arrival order.
     */
    private val texts = mutableListOf<String>()

    @Before
    fun enter() {
        // Server, environment and session are set up first, so the controller is built for a
        // signed-in user.
        ApiServer.start()
        AppEnv.init(context)
        SessionManager.getInstance().signIn("2001", "key-2001", "Cleo", "")
        // The room id is the nanosecond clock modulo 1,000,000, so each test likely gets its own
        // room; e.g. 123456789012 ns gives 789012.
        room = LiveRoomControllerImpl(context, (System.nanoTime() % 1_000_000).toInt())
        room.addListener(object : LiveMessageSource.MessageListener {
            override suspend fun invoke(callback: LiveMessageSource.LiveMessage): Boolean {
                // Only text messages are recorded, and every message gets false back.
                if (callback is LiveMessageSource.LiveMessage.TextMessage) texts += callback.message.content
                return false
            }
        })
        room.enter()
        // enter() completes asynchronously, so setup blocks until readyFlow reports true.
        await { room.readyFlow().value }
    }

    @After
    fun release() = room.release(force = true)

    /** Runs the main looper until [done] holds (network replies come back on it). */
    private fun await(done: () -> Boolean) {
        // Up to 1000 rounds with a 10 ms sleep, roughly ten seconds, before the AssertionError.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Puts the queued song at index on stage: it waits for the song to be in the queue, switches
     * to it, then waits until currentSong carries its queueId. The countdown and challenge tests
     * rely on that state.
     */
    private fun onStage(index: Int): LiveSong {
        await { room.findSong(index.toLong()) != null }
        val song = room.findSong(index.toLong())!!
        runBlocking { room.switchSong(song) }
        await { room.currentSong.value.song?.queueId == song.queueId }
        return song
    }

    @Test
    fun roomInfoComesFromTheApi() {
        val info: RoomInfo = room.roomInfo.value
        // The room is named after its id, e.g. id 789012 gives "Room 789012".
        assertEquals("Room ${room.roomId}", info.roomName)
        assertEquals(info, room.roomInfo.value)
        // Settings menu: a user who may not manage the room loses "Settings" and keeps "Report".
        assertEquals(listOf("Report", "Share", "Effects", "Favourite"), info.bottoms.map { it.title })
        // Two queued songs, the ones onStage(1) and onStage(2) pick; the signed-in user 2001 is
        // not on the mic.
        assertEquals(2, room.getCurrentQueueSize())
        assertTrue(room.isUserOnMic("2001").not())
        assertEquals("Ayla", room.getUserInfo("1001")?.userName)
    }

    @Test
    fun countdownStartsAt15AndFinishClearsTheSong() {
        val song = onStage(1)
        // A song on stage starts a 15-second countdown; one simulated second later it reads 14.
        assertEquals(15, room.countdown.state.value?.seconds)
        assertEquals(song, room.countdown.state.value?.song)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(14, room.countdown.state.value?.seconds)
        // Finish clears the countdown and the current song in both song flows.
        room.countdown.handleAction(CountdownAction.Finish)
        assertNull(room.countdown.state.value)
        assertNull(room.currentSong.value.song)
        assertNull(room.observeCurrentSong().value)
    }

    @Test
    fun songWithAStreamStaysOnStageOneWithoutLeavesWhenTheCountdownRunsOut() {
        val song = onStage(1)
        // The singer's RTMP stream starts playing in the room, and the countdown stops.
        await { room.live.value.streamUrl?.startsWith("rtmp://") == true }
        assertNull(room.countdown.state.value)
        // With the stream playing there is no countdown, so 16 s, past the 15 s limit, leave the
        // song on stage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(song, room.currentSong.value.song)
        // A song pushed by the server for user 1001, with no stream, starts its own countdown; 16
        // s later it has run out and cleared both countdown and song.
        LiveServer.room(room.roomId).push("song", mapOf("queueId" to 9, "songId" to "s9", "userId" to "1001"))
        await { room.countdown.state.value?.song?.queueId == 9L }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertNull(room.countdown.state.value)
        assertNull(room.currentSong.value.song)
    }

    @Test
    fun highDefinitionStopsTheCountdownAndClearClears() {
        val song = onStage(2)
        // HighDefinition(true) holds the countdown at 0 and switches on the SDK's highDefinition
        // flag, read through the private sdk field.
        room.countdown.handleAction(CountdownAction.HighDefinition(true))
        assertEquals(0, room.countdown.state.value?.seconds)
        val sdk = LiveRoomControllerImpl::class.java.getDeclaredField("sdk").apply { isAccessible = true }.get(room)
        assertTrue((sdk as OkeLive).highDefinition)
        // Held at 0, the countdown does not end the song even after 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(song, room.currentSong.value.song)
        // Clear drops the countdown but, unlike Finish, keeps the song on stage.
        room.countdown.handleAction(CountdownAction.Clear)
        assertNull(room.countdown.state.value)
        assertEquals(song, room.currentSong.value.song)
    }

    @Test
    fun unmetTimeChallengeSendsTheSystemMessage() {
        onStage(1)
        // A result of 10 for the song at index 1 fails its time challenge, and the system message
        // arrives as a text message.
        room.onResult(LiveResult(1, 10))
        await { texts.isNotEmpty() }
        // Completion 10 is shown raised to the challenge's least value, 30.
        assertEquals("Ayla did not hold out the time challenge: 30 s", texts.single())
        // A failed challenge also takes the song off stage and clears the countdown.
        assertNull(room.currentSong.value.song)
        assertNull(room.countdown.state.value)
    }

    @Test
    fun unmetGiftPercentChallengeSendsTheSystemMessage() {
        onStage(2)
        room.onResult(LiveResult(2, 50))
        await { texts.isNotEmpty() }
        // Index 2 holds a gift-percent challenge; a result of 50 fails it, and the text names
        // Bram.
        assertEquals("Challenge 3 failed: Bram reached 80%", texts.single())
    }

    @Test
    fun metChallengeSendsNothing() {
        onStage(2)
        // A result of 90 meets the challenge, so the only text seen is the one sent right after.
        room.onResult(LiveResult(2, 90))
        runBlocking { room.sendText("bravo") }
        await { texts.isNotEmpty() }
        assertEquals(listOf("bravo"), texts)
    }

    @Test
    fun giftShowsOnceItsIconAndEffectAreLoaded() {
        val shown = mutableListOf<GiftMessageEntity>()
        // room is a coroutine scope here; every emitted gift message is collected into shown.
        room.launch { room.giftMessages.collect { shown += it } }
        val ayla = object : MemberInfo { override var userId = "1001"; override val userName = ""; override val userAvatar = "" }
        // Sends three of gift 1 to Ayla (1001); the callback expects no error.
        runBlocking { room.sendGift(ayla, GiftInfo(1), 3) { assertNull(it) } }
        // One gift with animation on yields two messages: the gift, then its effect.
        await { shown.size == 2 }
        val (gift, effect) = shown
        assertEquals(listOf("1", "3", "1001", "Rose"), listOf(gift.giftId, gift.giftCount, gift.toUserId, gift.giftName))
        // The icon file is already in the resource store when the gift is shown.
        assertEquals("svga:gift_rose", File(ResourceStore.giftIconPath(gift.giftIcon)).readText())
        // The effect's frames, unpacked from its zip.
        assertEquals(4 to 2, effect.msgType to effect.giftEffect!!.grade)
        // Effect frames are file URIs: index 1 of the large map holds the large1 frame, and the
        // small map has two frames.
        assertEquals("webp:large1", File(URI(effect.giftEffect!!.largeIndexUrlMap!![1]!!)).readText())
        assertEquals(2, effect.giftEffect!!.smallIndexUrlMap!!.size)
        // A gift to the beat maps as a karaoke gift.
        LiveServer.room(room.roomId).push("gift", mapOf("iid" to 1, "from" to 1002, "giftCount" to 1, "giftId" to 2, "beatType" to 1, "beat0" to 500))
        await { shown.size == 3 }
        // beatType 1 becomes beatMode 1, and beat0 500 carries over as a Long.
        assertEquals(1 to 500L, shown[2].beatMode to shown[2].beat0)
        // With the room's gift animation off, a gift comes without its effect.
        room.updateRoomInfo(room.roomInfo.value.copy(aniSwitch = RoomAniSwitch()))
        runBlocking { room.sendGift(ayla, GiftInfo(1), 1) { assertNull(it) } }
        await { shown.size == 4 }
        LiveServer.room(room.roomId).push("gift", mapOf("iid" to 1, "from" to 1002, "giftCount" to 1, "giftId" to 2))
        await { shown.size == 5 }
        // With animation off, each gift adds one message, not two, and both have msgType 0 where
        // the effect had 4.
        assertEquals(listOf(0, 0), shown.drop(3).map { it.msgType })
    }

    @Test
    fun userWithACarEntersWithItsAnimation() {
        val url = System.getProperty(ApiServer.BASE_URL_PROPERTY) + "/res/anim_enter.webp"
        // Connecting a user whose car map points at anim_enter.webp makes the room download that
        // file to carAnimPath(url); await polls until the file exists.
        LiveServer.room(room.roomId).connect(mapOf("userId" to 1003, "userName" to "Cato", "car" to mapOf("m" to url))) {}
        val file = File(ResourceStore.carAnimPath(url))
        await { file.exists() }
        assertEquals("webp:anim_enter", file.readText())
    }

    @Test
    fun tuningReachesTheSdk() {
        room.setVolume(0.4f)
        room.setTreble(0.7f)
        // Read twice; both reads give the value that was set.
        assertEquals(0.4f, room.getVolume())
        assertEquals(0.4f, room.getVolume())
        assertEquals(0.7f, room.getTreble())
        // The voice volume reaches the audio engine's mix through the volume controller.
        room.setVoiceVolume(0.3f)
        // The voice volume is applied asynchronously, so the test waits for the engine's value.
        await { KAudio.voiceVolume == 0.3f }
    }

    @Test
    fun rtmpPlayerStartsSetsVolumeAndStops() = runBlocking {
        val player = RtmpPlayer(Uri.parse(System.getProperty(ApiServer.BASE_URL_PROPERTY)!!.replace("http", "rtmp") + "/live/stream.flv"))
        // position is null until a stream starts and again after stopStream.
        assertNull(player.position)
        // The volume is set before start.
        player.volume = 0.3f
        player.startStream(context)
        assertNotNull(player.position)
        // Started again without a stop, the running player is released.
        val first = RtmpPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }.get(player) as ExoPlayer
        player.startStream(context)
        assertTrue(first.isReleased)
        player.volume = 0.6f
        assertEquals(0.6f, player.volume)
        player.stopStream()
        assertNull(player.position)
        // The standalone player leaves the room's own playback off.
        assertFalse(room.isPlaying())
    }
}
