/*
 * Drives a LiveActivity for one room under Robolectric and prints what the screen shows at each
 * step. start signs in a user, builds the activity and waits until the view model leaves the idle,
 * connecting and joining states. It then runs each optional scenario selected by a room.* system
 * property, in a fixed order, and takes the screenshot last. Each scenario reaches the room
 * through the view model's controller and advances time with await, which turns the main looper.
 * printScreen reports on every visible window found through WindowManagerGlobal.
 */
package com.app.hero.ui.page.live

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.TextView
import apiserver.ApiServer
import androidx.lifecycle.lifecycleScope
import com.app.hero.model.SenderType
import com.app.hero.ui.page.live.RoomEntityMapper.carAnimPath
import com.app.hero.ui.page.live.RoomEntityMapper.giftIconPath
import com.app.hero.ui.page.live.utils.AIQATest
import com.app.hero.ui.page.live.utils.JsCallBridge
import com.app.hero.ui.page.live.utils.LiveMsg
import com.app.hero.ui.page.live.utils.LiveUiState
import entity.GiftMessageEntity
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import liveserver.LiveServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import resource.ResourceStore
import session.SessionManager
import java.io.File
import java.time.Duration

/**
 * The start (not a test: the default run skips the name): LiveActivity for the room given, with the
 * stand-ins; a PNG of the screen and its texts. mvn -B test -Dtest=LiveRoomStart -Droom.id=1, see README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AIQATest.Page::class])
class LiveRoomStart {
    /**
     * Options are system properties prefixed with room.; the flag options only check that the
     * property is set.
     */
    private fun option(name: String): String? = System.getProperty("room.$name")

    @Test
    fun start() {
        // Stops at once with the usage hint when room.id is missing or not an integer.
        val roomId = requireNotNull(option("id")?.toIntOrNull()) { "give the room: -Droom.id=N" }
        val user = System.getProperty("user.id") ?: "2001"
        ApiServer.start()
        // The session key, name and avatar are all derived from the user id, which defaults to
        // 2001. The sign-in comes before the activity is built, so the current user is already set
        // when it starts.
        SessionManager.getInstance().signIn(user, "key-$user", "User $user", "")
        val intent = Intent().putExtra(LiveActivity.EXTRA_ROOM_ID, roomId)
        val activity = Robolectric.buildActivity(LiveActivity::class.java, intent).setup().get()
        val state = activity.viewModel.uiState
        // Waits up to 10 s for the join to end one way or another; the next line then runs the
        // looper 2 s more before the first print.
        await { state.value !in listOf(LiveUiState.Idle, LiveUiState.Connecting, LiveUiState.Joining) }
        // A done that is never true makes await run the looper for the full time.
        await(2000) { false }
        printScreen("room $roomId: ${state.value.javaClass.simpleName}")
        // The scenarios run in this order, whatever order the properties are given in. room.sing's
        // value is the song iid.
        if (option("game") != null) game(activity)
        option("sing")?.toLong()?.let { sing(activity, it) }
        if (option("headset") != null) activity.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        if (option("menu") != null) activity.bottomSheet.showMenu()
        if (option("sheet") != null) sheet()
        option("clicks")?.let { clicks(it.split(","), activity) }
        if (option("gift") != null) gift(activity)
        await(1000) { false }
        // The PNG is written to the shot property's path or to target/room-<id>.png.
        val shot = File(System.getProperty("shot") ?: "target/room-$roomId.png")
        screenshot(shot)
        printScreen("screenshot: ${shot.absolutePath}")
    }

    private fun sing(activity: LiveActivity, iid: Long) {
        val controller = activity.viewModel.controller
        // Waits until the song is listed before switching to it. switchSong suspends, so
        // runBlocking runs it on the test thread.
        await { controller.findSong(iid) != null }
        runBlocking { controller.switchSong(controller.findSong(iid)!!) }
        await(2000) { false }
        printScreen("song $iid on stage")
        // Its stream comes a few seconds later: the countdown stops and the song stays on stage.
        await { controller.live.value.streamUrl != null }
        // These 18 s, added to the 2 s above, give the 20 s in the next title.
        await(18_000) { false }
        printScreen("song $iid, 20 s later")
        // The link-mic steps need both a link-mic controller and the room.linkmic option.
        val linkMic = controller.linkMicController.value ?: return
        if (option("linkmic") == null) return
        activity.viewModel.dispatch(LiveEvent.LinkMicOpen)
        // Opening link-mic should make this user the Requester; roles are compared by their enum
        // name.
        await { linkMic.state.value.role.name == "Requester" }
        // The singer's client approves through the live server.
        val self = SessionManager.getInstance().getCurrentUserId()
        // The approval message names this user and user 1001 and carries the song iid in its
        // lm:Approve text. It is sent as user 1001 over a new live-server connection.
        val approve = LiveMsg(SenderType.SYSTEM, "lm:Approve:$iid", userIds = listOf(self, "1001"))
        LiveServer.room(controller.roomId).connect(mapOf("userId" to 1001, "userName" to "Ayla")) {}.send("lmsg", mapOf("msg" to approve))
        await { linkMic.state.value.role.name == "Participator" }
        await(1000) { false }
        printScreen("link-mic: ${linkMic.state.value.role}")
    }

    /** The room's AIQA game: the page it loads, a bridge call and what reaches the page, in order. */
    private fun game(activity: LiveActivity) {
        val controller = activity.viewModel.controller
        // The game counts as ready once the controller's web view has loaded a url ending in
        // index.html; the wait is up to 10 s.
        await { controller.aiqaWebView.value?.let { shadowOf(it).lastLoadedUrl?.endsWith("index.html") } == true }
        val page = controller.aiqaWebView.value ?: return println("no game in room ${controller.roomId}")
        println("game page: ${shadowOf(page).lastLoadedUrl}")
        // Calls go straight to the bridge registered as AndroidInterface, as the page's script
        // would make them.
        val bridge = shadowOf(page).getJavascriptInterface("AndroidInterface") as JsCallBridge
        bridge.handleJSCall("""{"method":"informAppLoadWebFinish","syncTime":true}""")
        bridge.handleJSCall("""{"method":"informAppGetSystemVolume"}""")
        // ApiServer.start() supplies the server base for the tone url, a 440 Hz tone of 300 ms.
        bridge.handleJSCall("""{"method":"informAppPlayAudio","url":"${ApiServer.start()}/aiqa/tone?freq=440&ms=300","dur":0.3}""")
        LiveServer.room(controller.roomId).connect(mapOf("userId" to 1077, "userName" to "Guest")) {}
        await(2000) { false }
        // Prints what the Page shadow recorded as sent to the page, in order.
        Shadow.extract<AIQATest.Page>(page).sent.forEach { println("  to page: $it") }
    }

    /** A guest with a car comes in and sends a gift: the files the room loads for them and what it shows of the gift. */
    private fun gift(activity: LiveActivity) {
        val controller = activity.viewModel.controller
        val shown = mutableListOf<GiftMessageEntity>()
        // Collects every gift message the controller emits, in the activity's scope.
        activity.lifecycleScope.launch { controller.giftMessages.collect { shown += it } }
        val car = "${ApiServer.start()}/res/anim_enter.webp"
        // Guest 1003 joins with a car whose animation url is served by ApiServer, then sends 2 of
        // gift 1 to user 1001.
        LiveServer.room(controller.roomId).connect(mapOf("userId" to 1003, "userName" to "Cato", "car" to mapOf("n" to "Roadster", "m" to car))) {}
            .send("gift", mapOf("iid" to 0, "toUserId" to 1001, "giftId" to 1, "giftCount" to 2))
        // Expects two messages and the car animation file at the path the mapper gives. The
        // destructuring below takes the gift first and its effect second.
        await { shown.size == 2 && File(ResourceStore.carAnimPath(car)).exists() }
        val (gift, effect) = shown
        println("car animation: ${ResourceStore.carAnimPath(car)} (${File(ResourceStore.carAnimPath(car)).length()} bytes)")
        println("gift: ${gift.giftName} x${gift.giftCount} to ${gift.toUserId}, icon ${ResourceStore.giftIconPath(gift.giftIcon)}")
        println("effect: grade ${effect.giftEffect?.grade}, frames ${effect.giftEffect?.largeIndexUrlMap}")
    }

    /** The sheet through its views: a member card followed and unfollowed, tuning twice, the room collected and uncollected. */
    private fun sheet() = clicks(listOf("Menu", "Owner", "Follow", "Unfollow", "OK", "Tuning", "Mute", "Menu", "Tuning", "Menu", "Favourite",
        "Favourite", "OK"))

    /** Clicks the shown view whose text starts with each label in turn ("Back" presses back on the top window). */
    private fun clicks(labels: List<String>, activity: LiveActivity? = null) = labels.forEach { label ->
        if (label == "Back") roots().last().let { top ->
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        } else {
            // view is reset for each label. await retries every turn until a match appears, for at
            // most 10 s.
            var view: View? = null
            // Matching is by text prefix. lastOrNull takes the match in the last window, and the
            // last one in tree order within that window.
            await { view = roots().flatMap(::views).lastOrNull { it.isShown && (it as? TextView)?.text?.startsWith(label) == true }; view != null }
            // Throws when no view matched within the wait.
            view!!.performClick()
        }
        // Gives the click's effects 1.5 s before printing.
        await(1500) { false }
        printScreen("clicked $label")
        // Only the clicks option passes the activity, so clicks made through sheet() print no
        // controller state.
        activity?.viewModel?.let { model ->
            val c = model.controller
            println("  link-mic: ${c.linkMicController.value?.state?.value?.role}, background slider visible: ${c.observeRoomBg().value?.isVisible()}, player: ${c.playerStatus.value}, page: ${model.uiState.value.javaClass.simpleName}")
        }
    }

    /**
     * Lists a view and all its descendants depth-first, each parent before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun printScreen(title: String) {
        println(title)
        // The latest toast of the whole run is printed, so an earlier toast can appear again under
        // a later title.
        roots().forEach { root -> texts(root).forEach { println("  | $it") } }
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
    }

    /** Runs the main looper (its clock with the real one) for up to ms, until done. */
    private fun await(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** The windows on screen, the activity's first. */
    private fun roots(): List<View> = WindowManagerGlobal.getInstance().let { wm ->
        wm.viewRootNames.mapNotNull { wm.getRootView(it) }.filter { it.isShown }
    }

    /**
     * Hidden views and their children give nothing, and a web view gives its url. CompoundButton
     * is checked before TextView because it is a TextView; it shows [x] or [ ]. Blank text falls
     * back to the hint, and other views give their content description in brackets.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is WebView -> listOf("[web page ${shadowOf(view).lastLoadedUrl}]")
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is CompoundButton -> listOf("${view.text} [${if (view.isChecked) "x" else " "}]")
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.toString())
        else -> listOfNotNull(view.contentDescription?.let { "[$it]" })
    }

    private fun screenshot(file: File) {
        // The bitmap is the size of the first window, the activity's. The other windows are drawn
        // onto it in order, so later windows cover earlier ones.
        val base = roots().first()
        val screen = Rect(0, 0, base.width, base.height)
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots().forEach { root ->
            // Placed by the window's gravity (dialogs centred, the bottom sheet at the bottom).
            val at = Rect()
            // A 200 px high bottom-gravity window on a 1000 px high screen gets at.top 800.
            Gravity.apply((root.layoutParams as WindowManager.LayoutParams).gravity, root.width, root.height, screen, at)
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        // Creates the output folder if it is missing, then writes a lossless PNG.
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
