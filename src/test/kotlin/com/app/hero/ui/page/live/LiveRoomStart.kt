package com.app.hero.ui.page.live

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import apiserver.ApiServer
import com.app.hero.model.SenderType
import com.app.hero.ui.page.live.utils.LinkMicRole
import com.app.hero.ui.page.live.utils.LiveMsg
import com.app.hero.ui.page.live.utils.LiveUiState
import kotlinx.coroutines.runBlocking
import liveserver.LiveServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import session.SessionManager
import java.io.File
import java.time.Duration

/**
 * The start: LiveActivity launched by Robolectric (the host) for the room id given on the command
 * line, with the API and live server stand-ins. Waits until the room shows, writes a PNG of the
 * screen and prints the texts on it. Not a test (the default test run doesn't pick it up):
 *   mvn -B -o test -Dtest=LiveRoomStart -Droom.id=1 [-Duser.id=2001] [-Droom.password=1234] [-Dshot=room.png]
 *       [-Droom.sing=1]     puts queued song 1 on stage (the sing panel shows)
 *       [-Droom.linkmic=1]  then the user asks to join the song's link-mic and its singer (1001) approves
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveRoomStart {
    @Test
    fun start() {
        val roomId = requireNotNull(System.getProperty("room.id")?.toIntOrNull()) { "give the room: -Droom.id=N" }
        val userId = System.getProperty("user.id") ?: "2001"
        ApiServer.start()
        SessionManager.getInstance().signIn(userId, "key-$userId", "User $userId", "")

        val intent = Intent(Intent.ACTION_MAIN).putExtra(LiveActivity.EXTRA_ROOM_ID, roomId)
        val activity = Robolectric.buildActivity(LiveActivity::class.java, intent).setup().get()
        val state = activity.viewModel.uiState
        await { state.value !in listOf(LiveUiState.Idle, LiveUiState.Connecting, LiveUiState.Joining) }
        val password = System.getProperty("room.password")
        if (password != null && state.value is LiveUiState.PasswordRequired) {
            roots().firstNotNullOf { it.findViewById<TextView>(com.app.hero.ui.R.id.password_input) }.text = password
            roots().firstNotNullOf { it.findViewById<View>(android.R.id.button1) }.performClick()
            await { state.value !is LiveUiState.PasswordRequired && state.value != LiveUiState.Joining }
        }
        await(2000) { false }
        println("room $roomId: ${state.value}")
        System.getProperty("room.sing")?.toLongOrNull()?.let { iid -> sing(activity, iid, System.getProperty("room.linkmic") != null) }
        val shot = File(System.getProperty("shot") ?: "target/room-$roomId.png")
        screenshot(shot)
        printScreen("screenshot: ${shot.absolutePath}")
    }

    private fun sing(activity: LiveActivity, iid: Long, linkMic: Boolean) {
        val controller = activity.viewModel.controller
        await { controller.findSong(iid) != null }
        runBlocking { controller.switchSong(controller.findSong(iid)!!) }
        await { controller.linkMicController.value != null }
        await(3000) { false }
        printScreen("song $iid on stage")
        if (!linkMic) return
        val self = SessionManager.getInstance().getCurrentUserId()
        activity.viewModel.dispatch(LiveEvent.LinkMicOpen)
        await { controller.linkMicController.value?.state?.value?.role == LinkMicRole.Requester }
        printScreen("link-mic asked: ${controller.linkMicController.value?.state?.value?.role}")
        // The singer's client approves through the live server.
        val approve = LiveMsg(SenderType.SYSTEM, "lm:Approve:$iid", userNames = listOf("User $self"), userIds = listOf(self, "1001"))
        LiveServer.room(controller.roomId).connect(mapOf("userId" to 1001, "userName" to "Ayla")) {}.send("lmsg", mapOf("msg" to approve))
        await { controller.linkMicController.value?.state?.value?.role == LinkMicRole.Participator }
        await(1000) { false }
        printScreen("link-mic approved: ${controller.linkMicController.value?.state?.value?.role}")
    }

    private fun printScreen(title: String) {
        println(title)
        roots().forEach { root -> texts(root).forEach { println("  | $it") } }
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
    }

    /** Runs the main looper for up to ms until done holds (replies come back on it). */
    private fun await(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** The windows on screen, bottom first (the activity, then dialogs and panels). */
    private fun roots(): List<View> = WindowManagerGlobal.getInstance().let { wm ->
        wm.viewRootNames.mapNotNull { wm.getRootView(it) }.filter { it.isShown }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.toString())
        else -> listOfNotNull(view.contentDescription?.toString()?.let { "[$it]" })
    }

    private fun screenshot(file: File) {
        val windows = roots()
        val base = windows.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEach { root ->
            val at = IntArray(2).also(root::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
