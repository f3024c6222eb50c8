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
import com.app.hero.ui.page.live.utils.vehicle
import com.welrafen.okelive.QueueUser
import j4.AudioState
import kotlinx.coroutines.runBlocking
import liveserver.LiveServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import session.SessionManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val room = (System.nanoTime() % 100_000).toInt() + 100

    @Before
    fun start() {
        ApiServer.start()
    }

    private fun open(roomId: Int = room, user: String = "2001", state: LiveUiState? = LiveUiState.Live): LiveActivity {
        SessionManager.getInstance().signIn(user, "key-$user", "User $user", "")
        val intent = Intent().putExtra(LiveActivity.EXTRA_ROOM_ID, roomId)
        val activity = Robolectric.buildActivity(LiveActivity::class.java, intent).setup().get()
        if (state != null) await { activity.viewModel.uiState.value == state }
        return activity
    }

    private fun await(done: () -> Boolean) {
        repeat(500) { looper.idle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    private fun LiveActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun onStage(activity: LiveActivity): LiveSingFragment {
        val controller = activity.viewModel.controller
        await { controller.findSong(1) != null }
        runBlocking { controller.switchSong(controller.findSong(1)!!) }
        val panel = { activity.supportFragmentManager.findFragmentById(R.id.sing_container) as LiveSingFragment? }
        await { panel()?.view != null && controller.linkMicController.value != null }
        return panel()!!
    }

    @Test
    fun roomShowsForItsId() {
        val activity = open()
        assertEquals("Room $room", activity.text(R.id.room_title))
        assertEquals("Queue: Ayla, Bram", activity.text(R.id.room_queue))
    }

    @Test
    fun wrongPasswordToastsRightOneEnters() {
        val activity = open(3, state = null)
        await { activity.viewModel.uiState.value is LiveUiState.PasswordRequired }
        val input = dialog().findViewById<EditText>(R.id.password_input)!!
        input.setText("0000")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.viewModel.uiState.value is LiveUiState.PasswordRequired)
        input.setText("1234")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { activity.viewModel.uiState.value == LiveUiState.Live }
    }

    @Test
    fun feeOkPaysAndUnpaidAlertLeaves() {
        val activity = open(4, state = null)
        await { activity.viewModel.uiState.value is LiveUiState.FeeRequired }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { activity.viewModel.uiState.value is LiveUiState.ErrorState }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadingShowsWhileJoiningOrOptimizing() {
        val activity = open()
        fun loading() = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map { wm.getRootView(it) } }
            .firstNotNullOfOrNull { it.findViewById<TextView>(R.id.loading_text) }?.text?.toString()
        assertNull(loading())
        activity.viewModel.dispatch(LiveEvent.Reconnect(room))
        looper.idle()
        assertEquals("Optimizing the line…", loading())
        await { activity.viewModel.uiState.value == LiveUiState.Live }
        assertNull(loading())
        activity.viewModel.dispatch(LiveEvent.Reconnect(room + 1))
        looper.idle()
        assertEquals("Connecting…", loading())
    }

    @Test
    fun adCornerTurnsPicturesAndTapShares() {
        val activity = open()
        await { activity.findViewById<View>(R.id.ad_point_image) != null }
        val ad = activity.findViewById<View>(R.id.ad_point_image)!!
        assertEquals("1.png", ad.contentDescription)
        looper.idleFor(Duration.ofSeconds(3))
        await { ad.contentDescription == "2.png" }
        ad.performClick()
        looper.idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Come and sing in Room $room ($room)", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun broadcastsReachTheRoom() {
        val activity = open()
        val controller = activity.viewModel.controller
        activity.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        looper.idle()
        assertTrue(AudioState.getInstance().headsetPlugged)
        assertEquals(activity.getString(R.string.headset_tip), ShadowToast.getTextOfLatestToast())
        val audio = activity.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0)
        activity.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        looper.idle()
        assertEquals(0.5f, controller.getVolume(), 0.05f)
        controller.play("song.mp3")
        activity.sendBroadcast(Intent("signInKRoom"))
        looper.idle()
        assertEquals(PlayerStatus.Paused, controller.playerStatus.value)
        activity.sendBroadcast(Intent("notify_konline_reward_res").putExtra("rId", "$room"))
        await { LiveServer.room(room).chat.any { "\"type\":9" in it["msg"].toString() } }
    }

    @Test
    fun menuFilterByManagement() {
        fun menu(user: String) = open(user = user).viewModel.controller.roomInfo.value.bottoms.map { it.title }
        assertEquals(listOf("Report", "Share", "Effects"), menu("2001"))
        assertEquals(listOf("Settings", "Share", "Effects"), menu("1002"))
    }

    @Test
    fun singPanelShowsRemainingTime() {
        val activity = open()
        val panel = onStage(activity)
        // The timer's delay runs in real time (the pausing dispatcher has no looper clock).
        looper.idleFor(Duration.ofSeconds(5))
        val position = activity.viewModel.liveState().value.livePosition
        await { position.value >= 5f }
        val left = (180 - position.value).toInt()
        assertEquals("2:${left - 120}", panel.requireView().findViewById<TextView>(R.id.time_text)!!.text)
    }

    @Test
    fun showSingTimerTicksEverySecond() {
        val activity = open()
        onStage(activity)
        val ticks = mutableListOf<Float>()
        repeat(2) {
            looper.idleFor(Duration.ofSeconds(1))
            val position = activity.viewModel.liveState().value.livePosition
            await { position.value > it + 1 - 0.5f }
            ticks += position.value
        }
        assertEquals(listOf(1, 2), ticks.map { it.toInt() })
    }

    @Test
    fun controlButtonsFollowTheRole() {
        val singer = open(user = "1001")
        val buttons = onStage(singer).controls
        assertEquals("Link mic ON", buttons.button3.text)
        buttons.button3.performClick()
        looper.idle()
        assertEquals("Link mic OFF", buttons.button3.text)
        assertTrue(singer.viewModel.controller.isMicMuted())

        val user = open(room + 1)
        val controls = onStage(user).controls
        assertEquals(View.GONE, controls.button3.visibility)
        user.viewModel.dispatch(LiveEvent.LinkMicOpen)
        val linkMic = user.viewModel.controller.linkMicController.value!!
        await { linkMic.state.value.role == LinkMicRole.Requester }
        linkMic.approveUser(SimpleLiveUser(2001, "User 2001"))
        looper.idle()
        assertEquals(listOf("Tuning", "Leave mic", "Mic ON"), listOf(controls.button1, controls.button2, controls.button3).map { it.text })
        controls.button3.performClick()
        looper.idle()
        assertEquals("Mic OFF", controls.button3.text)
        controls.button2.performClick()
        await { linkMic.state.value.role == LinkMicRole.None }
        assertEquals(View.GONE, controls.button1.visibility)
        assertTrue(user.viewModel.controller.isMicMuted())
    }

    @Test
    fun linkMicRequestApproveRemoveMute() {
        SessionManager.getInstance().signIn("2001", "k", "Cleo", "")
        val sent = mutableListOf<String>()
        lateinit var lm: LinkMicController
        val song = RoomSong(queueId = 7, userId = "1001", accompanyUrl = "a.mp3")
        lm = LinkMicController.create(song, 1, true, emptyList(), emptyList()) {
            sent += it.content
            lm.handleMessage(it)
        }
        val me = SimpleLiveUser(2001, "Cleo")
        runBlocking { lm.operateUser(me, 2001) { me } }
        assertEquals(LinkMicRole.Requester, lm.state.value.role)
        lm.approveUser(me)
        assertEquals(LinkMicRole.Participator, lm.state.value.role)
        assertEquals("a.mp3", lm.getMediaItem()?.uri)
        lm.handleMessage(LiveMsg(SenderType.SYSTEM, "lm:Request:7", userIds = listOf("2002", "2002")))
        lm.approveUser(SimpleLiveUser(2002, "Dan"))
        assertEquals(listOf(2001L), lm.linkMic.map { it.userId })
        lm.setMuted(true)
        assertTrue(lm.state.value.isMicMuted())
        lm.removeUser(me, 1001)
        assertEquals(LinkMicRole.None, lm.state.value.role)
        assertFalse(lm.isPlaying())
        assertEquals(listOf("lm:Request:7", "lm:Approve:7", "lm:Remove:7"), sent)
    }

    @Test
    fun queueUserHelpers() {
        assertEquals(1.toByte(), QueueUser(2001, "Cleo", haveCar = true).vehicle())
        assertEquals((-1).toByte(), QueueUser(2002, "Dan").vehicle())
        assertEquals("Queue: Ayla (you), Bram", open(user = "1001").text(R.id.room_queue))
    }
}
