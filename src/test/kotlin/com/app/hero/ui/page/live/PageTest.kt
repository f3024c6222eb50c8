/*
 * Drives LiveActivity end to end under Robolectric against the ApiServer and LiveServer that the
 * tests start and talk to. Each test opens the page through open, which starts the API server,
 * signs in a user, launches the activity for a room id and pumps the main looper until the view
 * model reaches the wanted UI state. close then pauses, stops and destroys every activity opened.
 * await is the shared polling loop: it idles the main looper, checks a condition and sleeps,
 * because the page's work also runs off the looper. The other helpers read dialogs, the loading
 * overlay and the sing panel through Robolectric shadows.
 */
package com.app.hero.ui.page.live

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import apiserver.ApiServer
import app.live.sing.LiveSingFragment
import com.app.hero.model.SenderType
import com.app.hero.ui.R
import com.app.hero.ui.page.live.utils.LinkMicController
import com.app.hero.ui.page.live.utils.LinkMicRole
import com.app.hero.ui.page.live.utils.LiveMsg
import com.app.hero.ui.page.live.utils.LiveUiState
import com.app.hero.ui.page.live.utils.PlayerStatus
import com.app.hero.ui.page.live.utils.RoomSong
import com.app.hero.ui.page.live.utils.SimpleLiveUser
import com.app.hero.ui.page.web.WebPageArgs
import com.app.hero.ui.webview.WebViewDialog
import i8.BottomSheetAction
import j4.AudioState
import kotlinx.coroutines.runBlocking
import liveserver.LiveServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import session.SessionManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PageTest {
    /**
     * A getter, so each use fetches the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * The room id comes from nanoTime, so separate runs use different rooms on the live server;
     * for example a nanoTime ending in 123456 gives 23456 + 100 = 23556.
     */
    private val room = (System.nanoTime() % 100_000).toInt() + 100
    /**
     * Every controller launched is kept so that close can take it through its lifecycle in order.
     */
    private val opened = mutableListOf<ActivityController<LiveActivity>>()

    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    /**
     * state defaults to Live; passing null skips the wait, for rooms that stop at a password or
     * fee gate instead.
     */
    private fun open(roomId: Int = room, user: String = "2001", state: LiveUiState? = LiveUiState.Live): LiveActivity {
        ApiServer.start()
        // The session has to exist before the activity is set up, so the sign-in comes first, with
        // key "key-<user>" and name "User <user>".
        SessionManager.getInstance().signIn(user, "key-$user", "User $user", "")
        val intent = Intent().putExtra(LiveActivity.EXTRA_ROOM_ID, roomId)
        // The controller is added to opened before await runs, so it is torn down even if the wait
        // times out.
        return Robolectric.buildActivity(LiveActivity::class.java, intent).setup().also { opened += it }.get().also { a ->
            await { state == null || a.viewModel.uiState.value == state }
        }
    }

    private fun await(done: () -> Boolean) {
        // Up to 500 rounds with a 10 ms sleep each, roughly five seconds of wall time, before the
        // AssertionError.
        repeat(500) { looper.idle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /**
     * The !! makes a missing view id fail the test at once.
     */
    private fun LiveActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * The loading overlay can sit in its own window root, so every root known to
     * WindowManagerGlobal is searched; the result is the text of the first loading_text found, or
     * null if no root has one.
     */
    private fun loading() = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map { wm.getRootView(it) } }
        .firstNotNullOfOrNull { it.findViewById<TextView>(R.id.loading_text) }?.text?.toString()

    private fun clickOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
    }

    /**
     * Waits for queue item 1, switches to it, then waits until the sing fragment has a view in
     * sing_container and a link-mic controller exists.
     */
    private fun onStage(activity: LiveActivity): LiveSingFragment {
        val controller = activity.viewModel.controller
        await { controller.findSong(1) != null }
        // switchSong is a suspend function, so it runs under runBlocking.
        runBlocking { controller.switchSong(controller.findSong(1)!!) }
        // A lambda, so each await round queries the fragment manager again.
        val panel = { activity.supportFragmentManager.findFragmentById(R.id.sing_container) as LiveSingFragment? }
        await { panel()?.view != null && controller.linkMicController.value != null }
        return panel()!!
    }

    @Test
    fun roomShowsForItsIdWithItsQueue() {
        val activity = open(user = "1002")
        assertEquals("Room $room", activity.text(R.id.room_title))
        // Ayla has a car.
        assertEquals("Queue: Moon River – Ayla (car), Yesterday – Bram (you)", activity.text(R.id.room_queue))
        // The room's chat and its gifts show as they come.
        LiveServer.room(room).connect(mapOf("userId" to 1077, "userName" to "Guest")) {}.apply {
            // A second client joins as a guest and sends a chat and a gift; the page is expected
            // to render each one as a chat line.
            send("chat", mapOf("msg" to LiveMsg(SenderType.USER, "hello", listOf("Guest"), userIds = listOf("1077"))))
            send("gift", mapOf("iid" to 0, "toUserId" to 1001, "giftId" to 1, "giftCount" to 2))
        }
        // Waits for exactly two lines before comparing them in order.
        await { activity.text(R.id.room_chat).lines().size == 2 }
        assertEquals(listOf("Guest: hello", "Rose ×2 for Ayla"), activity.text(R.id.room_chat).lines())
    }

    @Test
    fun wrongPasswordToastsRightOneEnters() {
        // Room 3 asks for a password, so open is not told to wait for Live.
        val activity = open(3, state = null)
        await { activity.viewModel.uiState.value is LiveUiState.PasswordRequired }
        val input = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.password_input)!!
        input.setText("0000")
        clickOk()
        // A wrong password is expected to toast and leave the state at PasswordRequired; the same
        // input is then reused, so the dialog must still be showing.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.viewModel.uiState.value is LiveUiState.PasswordRequired)
        input.setText("1234")
        clickOk()
        // Right after the correct password, the overlay reads "Connecting…" before the state
        // reaches Live.
        assertEquals("Connecting…", loading())
        await { activity.viewModel.uiState.value == LiveUiState.Live }
    }

    @Test
    fun feeOkPaysAndTheUnpaidAlertLeaves() {
        // Room 4 asks for a fee. Confirming it leads to ErrorState, and confirming that alert
        // finishes the activity.
        val activity = open(4, state = null)
        await { activity.viewModel.uiState.value is LiveUiState.FeeRequired }
        clickOk()
        await { activity.viewModel.uiState.value is LiveUiState.ErrorState }
        clickOk()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webPageClosesBackToTheRoom() {
        val activity = open()
        // Opening a web page through a sheet action shows a WebViewDialog; cancelling it should
        // bring uiState back to Live.
        activity.viewModel.onSheetAction(BottomSheetAction.OpenWeb(WebPageArgs("/room/$room/web")))
        looper.idle()
        (ShadowDialog.getLatestDialog() as WebViewDialog).cancel()
        looper.idle()
        assertEquals(LiveUiState.Live, activity.viewModel.uiState.value)
    }

    @Test
    fun sheetMemberListOpensACardAndVisibleHidesTheBackgroundSlider() {
        val activity = open()
        activity.bottomSheet.runCommand("memberList")
        // The memberList command opens a list dialog; the test waits until its first entry has
        // loaded, then taps it to open that member's card.
        await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.getItem(0) == "Ayla" }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val card = arrayListOf<View>()
        // findViewsWithText appends matches to card, so card is non-empty once the card text
        // containing the level has appeared.
        await { ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(card, "Ayla · Lv 12", View.FIND_VIEWS_WITH_TEXT); card.isNotEmpty() }
        // The Visible action is expected to hide the room background.
        activity.viewModel.onSheetAction(BottomSheetAction.Visible)
        assertFalse(activity.viewModel.controller.observeRoomBg().value!!.isVisible())
    }

    @Test
    fun reconnectOptimizesOrOpensTheOtherRoom() {
        val activity = open()
        // Reconnecting to the same room shows the "Optimizing the line…" overlay, returns to Live
        // and clears the overlay.
        activity.viewModel.dispatch(LiveEvent.Reconnect(room))
        looper.idle()
        assertEquals("Optimizing the line…", loading())
        await { activity.viewModel.uiState.value == LiveUiState.Live }
        assertNull(loading())
        // Reconnecting to a different id starts a new LiveActivity for that id instead.
        activity.viewModel.dispatch(LiveEvent.Reconnect(room + 1))
        looper.idle()
        assertEquals(room + 1, shadowOf(activity).nextStartedActivity.getIntExtra(LiveActivity.EXTRA_ROOM_ID, 0))
    }

    @Test
    fun adCornerTurnsPicturesAndTapShares() {
        val activity = open()
        // The ad image's contentDescription carries the current picture name; three seconds of
        // looper time should turn it to the next one.
        await { activity.findViewById<View>(R.id.ad_point_image)?.contentDescription == "1.png" }
        val ad = activity.findViewById<View>(R.id.ad_point_image)!!
        looper.idleFor(Duration.ofSeconds(3))
        await { ad.contentDescription == "2.png" }
        ad.performClick()
        looper.idle()
        // A tap starts a chooser, and the share intent is its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Come and sing in Room $room ($room)", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun broadcastsReachTheRoom() {
        val activity = open()
        val controller = activity.viewModel.controller
        // Each broadcast is followed by idle so that its receivers run before the assertion.
        fun send(intent: Intent) = activity.sendBroadcast(intent).also { looper.idle() }
        // A headset plug with state 1 marks the headset plugged and shows the headset tip toast.
        send(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        assertTrue(AudioState.getInstance().headsetPlugged)
        assertEquals(activity.getString(R.string.headset_tip), ShadowToast.getTextOfLatestToast())
        val audio = activity.getSystemService(AudioManager::class.java)!!
        // The stream is set to half its maximum; the 0.05 delta allows for integer halving of an
        // odd maximum, for example 15 / 2 = 7, which gives about 0.467.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0)
        send(Intent("android.media.VOLUME_CHANGED_ACTION"))
        assertEquals(0.5f, controller.getVolume(), 0.05f)
        controller.play("song.mp3")
        // This broadcast is expected to pause the song that is playing.
        send(Intent("signInKRoom"))
        assertEquals(PlayerStatus.Paused, controller.playerStatus.value)
        // The reward's room message reaches the live server (which relays it) and is no chat line.
        val relayed = mutableListOf<String>()
        // The guest connection collects every raw frame the live server relays to it.
        LiveServer.room(room).connect(mapOf("userId" to 1077, "userName" to "Guest")) { relayed += it }
        send(Intent("notify_konline_reward_res").putExtra("rId", "$room"))
        // Waits for a room frame carrying the expected type, this room as targetId and the
        // signed-in user 2001.
        await { relayed.any { it.startsWith("{\"t\":\"room\"") && "{\"type\":9,\"targetId\":\"$room\",\"userId\":2001}" in it } }
        looper.idle()
        // A further idle lets any chat rendering catch up before checking that the message did not
        // become a chat line.
        assertFalse("type" in activity.text(R.id.room_chat))
    }

    @Test
    fun menuFilterByManagement() {
        // Each call opens a new activity for the same room as a different user; 1002 is expected
        // to get Settings where 2001 gets Report.
        fun menu(user: String) = open(user = user).viewModel.controller.roomInfo.value.bottoms.map { it.title }
        assertEquals(listOf("Report", "Share", "Effects", "Favourite"), menu("2001"))
        assertEquals(listOf("Settings", "Share", "Effects", "Favourite"), menu("1002"))
    }

    @Test
    fun singPanelShowsRemainingTime() {
        val activity = open()
        val panel = onStage(activity)
        // The panel's delays run in real time (its pausing dispatcher has no looper clock).
        looper.idleFor(Duration.ofSeconds(5))
        // livePosition is the playback position that the panel's remaining time is computed from.
        val position = activity.viewModel.liveState().value.livePosition
        await { position.value >= 5f }
        // The expected text is minutes then seconds of the time left; for example a position of
        // 7.3 gives (172.7).toInt() = 172, so the expected text is "2:52".
        val left = (180 - position.value).toInt()
        assertEquals("2:${left - 120}", panel.requireView().findViewById<TextView>(R.id.time_text)!!.text)
    }

    @Test
    fun showSingTimerTicksEverySecond() {
        val activity = open()
        onStage(activity)
        val position = activity.viewModel.liveState().value.livePosition
        // In each round the looper advances one second, the test waits until the position passes
        // second - 0.5, and the position is then truncated, giving 1 and then 2.
        val ticks = (1..2).map { second ->
            looper.idleFor(Duration.ofSeconds(1))
            await { position.value > second - 0.5f }
            position.value.toInt()
        }
        assertEquals(listOf(1, 2), ticks)
    }

    @Test
    fun controlButtonsFollowTheRole() {
        // User 1001 is the host here; its button3 toggles link mic and does not mute the host's
        // mic.
        val host = open(user = "1001")
        val singer = onStage(host).controls
        assertEquals("Link mic ON", singer.button3.text)
        singer.button3.performClick()
        looper.idle()
        assertEquals("Link mic OFF", singer.button3.text)
        assertFalse(host.viewModel.controller.isMicMuted())

        // A second page, for the next room, as the default user 2001; button3 stays hidden until
        // that user's link mic is approved.
        val activity = open(room + 1)
        val controls = onStage(activity).controls
        assertEquals(View.GONE, controls.button3.visibility)
        activity.viewModel.dispatch(LiveEvent.LinkMicOpen)
        val linkMic = activity.viewModel.controller.linkMicController.value!!
        await { linkMic.state.value.role == LinkMicRole.Requester }
        // The approval is made directly on the link-mic controller, as the host's side would make
        // it.
        linkMic.approveUser(SimpleLiveUser(2001, "User 2001"))
        looper.idle()
        // Once approved, the three buttons are expected to read Tuning, Leave mic and Mic ON.
        assertEquals(listOf("Tuning", "Leave mic", "Mic ON"), listOf(controls.button1, controls.button2, controls.button3).map { it.text })
        controls.button3.performClick()
        looper.idle()
        assertEquals("Mic OFF", controls.button3.text)
        controls.button2.performClick()
        // Leaving the mic brings the role back to None, hides button1 and leaves the mic muted.
        await { linkMic.state.value.role == LinkMicRole.None }
        assertEquals(View.GONE, controls.button1.visibility)
        assertTrue(activity.viewModel.controller.isMicMuted())
    }

    @Test
    fun linkMicSendsEachStepAndKeepsItsLimit() {
        SessionManager.getInstance().signIn("2001", "k", "Cleo", "")
        val sent = mutableListOf<String>()
        // A standalone controller for queue 7 with user 1001's song; its callback records the
        // content of every message it sends.
        val lm = LinkMicController.create(RoomSong(queueId = 7, userId = "1001"), 1, true, emptyList(), emptyList()) { sent += it.content }
        val (me, dan) = SimpleLiveUser(2001, "Cleo") to SimpleLiveUser(2002, "Dan")
        // Both users request the mic, and each request sends a Request message for queue 7.
        runBlocking { lm.operateUser(me, 2001) { me }; lm.operateUser(dan, 2002) { dan } }
        lm.approveUser(me)
        lm.approveUser(dan)
        // Both users are approved, but with these arguments only 2001 ends up on the link mic and
        // only one Approve message is sent.
        assertEquals(listOf(2001L), lm.linkMic.map { it.userId })
        assertEquals(listOf("lm:Request:7", "lm:Request:7", "lm:Approve:7"), sent)
    }
}
