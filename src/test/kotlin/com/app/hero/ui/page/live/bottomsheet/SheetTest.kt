/*
 * Exercises LiveBottomSheetViewModel against a real LiveRoomControllerImpl backed by the ApiServer
 * and LiveServer, and also some flows through LiveActivity's sheet dialogs. open signs in and
 * releases any earlier controller. It then enters the room, waits for readiness and builds the
 * view model through its factory. Tests send BottomSheetIntent values and read uiState items by
 * slot index. Toasts and alerts are taken one at a time by nextEvent, which consumes each by id so
 * the next wait sees the following event. until is the shared poll loop that drives the main
 * looper.
 */
package com.app.hero.ui.page.live.bottomsheet

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import apiserver.ApiServer
import app.live.adpoint.TuningItem
import com.app.hero.ui.page.live.utils.LiveRoomControllerImpl
import com.app.hero.ui.page.live.utils.LiveUiState
import com.app.hero.ui.page.live.utils.PlayerStatus
import com.app.hero.ui.webview.WebViewDialog
import com.app.hero.ui.page.web.WebCommand
import com.app.hero.ui.page.web.WebCommands
import com.app.hero.ui.R
import com.app.hero.ui.page.live.LiveActivity
import com.app.hero.ui.page.live.MenuItem
import env.AppEnv
import i8.BottomSheetAction
import i8.BottomSheetIntent
import i8.BottomSheetItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import liveserver.LiveServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import session.SessionManager
import java.time.Duration
import u3.RoomEvent

@RunWith(RobolectricTestRunner::class)
class SheetTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: LiveRoomControllerImpl
    private lateinit var vm: LiveBottomSheetViewModel

    private fun until(check: () -> Boolean) {
        // Up to 500 rounds of looper idle plus a 10 ms sleep before fail throws.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Enters roomId as userId and builds the view model as the program does. */
    private fun open(userId: String, roomId: Int) {
        ApiServer.start()
        AppEnv.init(app)
        SessionManager.getInstance().signIn(userId, "key", "User $userId", "")
        // A second open in the same test releases the earlier controller first, so only the newest
        // one stays entered.
        if (::controller.isInitialized) controller.release()
        controller = LiveRoomControllerImpl(app, roomId)
        controller.enter()
        // The view model is built only after readyFlow is true, so its first load sees the room's
        // info.
        until { controller.readyFlow().value }
        vm = LiveBottomSheetViewModelFactory(controller).create(LiveBottomSheetViewModel::class.java)
    }

    /**
     * Every test assigns controller, through open, menu or directly, so the lateinit field is set
     * when this runs.
     */
    @After
    fun leave() = controller.release()

    private fun send(intent: BottomSheetIntent) = vm.dispatchIntent(intent)
    /**
     * Throws if the state has fewer items than index + 1.
     */
    private fun slot(index: Int = 0) = vm.uiState.value.items[index]

    /** Waits for the next toast or dialog the view model leaves and consumes it. */
    private fun nextEvent(): RoomEvent {
        var event: RoomEvent? = null
        // Reads the state flow's current value again each round; a null event means none is
        // pending yet.
        until { event = runBlocking { vm.stateFlow().first().event }; event != null }
        // Consuming by id clears the event, so the next call waits for a new one.
        return event!!.also { vm.consumeAlert(it.id) }
    }

    /**
     * The navigation text serves as the loading hint and is null when there is none.
     */
    private fun hint() = runBlocking { vm.stateFlow().first().navigation?.text }

    /**
     * The cast throws if the next event is an alert instead of a toast.
     */
    private fun toast() = (nextEvent() as RoomEvent.ToastEvent).text

    private fun member(): BottomSheetItem.Member {
        until { slot() is BottomSheetItem.Member }
        return slot() as BottomSheetItem.Member
    }

    /**
     * Returns the items' class names, so assertions compare the kinds of control and not their
     * values.
     */
    private fun tuning(index: Int = 0): List<String> {
        until { slot(index) is BottomSheetItem.Tuning }
        return (slot(index) as BottomSheetItem.Tuning).items.map { it.javaClass.simpleName }
    }

    private fun pages(): List<String> {
        // The room's menu is replaced with three items whose title and command are the same
        // string; reloading and flattening the pages then shows which commands survive the filter.
        controller.updateRoomInfo(controller.roomInfo.value.copy(bottoms = listOf("flag", "share", "effects").map { MenuItem(it, it) }))
        send(BottomSheetIntent.Load)
        until { slot() is BottomSheetItem.Pages }
        return (slot() as BottomSheetItem.Pages).pages.flatten().map { it.cmd }
    }

    private fun pushSong(vararg fields: Pair<String, Any>) {
        // Extra fields are added after the defaults, and Map.plus lets a later pair replace an
        // earlier key.
        LiveServer.room(controller.roomId).push("song", mapOf("queueId" to 9, "songId" to "s9", "userId" to "1001") + fields)
        // Waits until the controller has taken the pushed song as current.
        until { controller.observeCurrentSong().value?.queueId == 9L }
    }

    @Test
    fun menuPagesKeepFlagForAdminsAndShareForOthers() {
        // User 1002 is expected to keep flag and lose share, while user 3001 below keeps share and
        // loses flag.
        open("1002", 11)
        assertEquals(listOf("flag", "effects"), pages())
        // The pages' profile loads on its own after the pages appear, hence the wait.
        val profile = (slot() as BottomSheetItem.Pages).profile
        until { profile.value != null }
        assertEquals("Ayla", profile.value!!.userName)
        open("3001", 11)
        assertEquals(listOf("share", "effects"), pages())
    }

    @Test
    fun memberCardFollowsAtOnceAndUnfollowsAfterConfirm() {
        open("2001", 12)
        send(BottomSheetIntent.Attention("1001"))
        // The hint shows while the card loads and is cleared once it arrives.
        assertEquals("Loading…", hint())
        val card = member().view
        until { hint() == null }
        assertEquals("Ayla", card.userName)
        assertFalse(card.isAttention())
        // Following takes effect at once with a toast, while unfollowing first raises a
        // confirmation alert and toasts only after onConfirm.
        send(BottomSheetIntent.Action(BottomSheetAction.Member(card)))
        assertEquals("Followed", toast())
        until { member().view.isAttention() }
        send(BottomSheetIntent.Action(BottomSheetAction.Member(member().view)))
        val confirm = nextEvent() as RoomEvent.AlertEvent
        assertEquals("Stop following Ayla?", confirm.message.message)
        confirm.message.onConfirm()
        assertEquals("Unfollowed", toast())
        until { !member().view.isAttention() }
        // the server's state: a fresh load shows the member unfollowed
        send(BottomSheetIntent.Attention("1001"))
        until { !member().view.isAttention() }
    }

    @Test
    fun blacklistUpdatesTheCard() {
        open("2002", 13)
        send(BottomSheetIntent.Attention("1002"))
        member()
        // The Attention action with true adds the member to the blacklist and with false removes
        // them, each with its own toast.
        send(BottomSheetIntent.Action(BottomSheetAction.Attention("1002", true)))
        assertEquals("Added to blacklist", toast())
        until { member().isBlacklisted }
        send(BottomSheetIntent.Action(BottomSheetAction.Attention("1002", false)))
        assertEquals("Removed from blacklist", toast())
        until { !member().isBlacklisted }
    }

    @Test
    fun tuningPanelBranchesAndApplyingAValue() {
        open("2003", 14)
        // A live song sung as Compere is expected to give Switch, Volume, Speed and ComperePitch.
        pushSong("live" to true, "singRole" to "Compere")
        send(BottomSheetIntent.Tuning)
        assertEquals(listOf("Switch", "Volume", "Speed", "ComperePitch"), tuning())
        pushSong("live" to false, "chorus" to true, "mediaType" to 0)
        // Dismissing first makes the next Tuning intent build a new panel for the non-live chorus
        // song.
        send(BottomSheetIntent.DismissTuning)
        send(BottomSheetIntent.Tuning)
        assertEquals(listOf("Pitch", "Volume", "Reverb", "Mute"), tuning())
        pushSong("live" to false, "chorus" to true, "mediaType" to 1)
        // Here no dismiss comes first, so the test polls until Key appears instead of asserting at
        // once.
        send(BottomSheetIntent.Tuning)
        until { "Key" in tuning() }
        // Applying Volume 0.3 sets the controller's volume, and a reopened panel then holds an
        // equal Volume item.
        send(BottomSheetIntent.Action(BottomSheetAction.Tuning(TuningItem.Volume(0.3f))))
        until { controller.getVolume() == 0.3f }
        send(BottomSheetIntent.Tuning)
        until { (slot() as BottomSheetItem.Tuning).items.contains(TuningItem.Volume(0.3f)) }
        // effects go to the content slot; treble only without a live song
        assertTrue(vm.handleWebCommand(WebCommand(WebCommands.EFFECTS.value)))
        assertEquals(listOf("Treble", "Echo", "Intensity"), tuning(1))
        // Select(2) is expected to keep both items, and Select(1) to empty the second slot.
        send(BottomSheetIntent.Select(2))
        assertEquals(2, vm.uiState.value.items.size)
        send(BottomSheetIntent.Select(1))
        assertEquals(BottomSheetItem.Empty, slot(1))
    }

    @Test
    fun silentRoomBackgroundLeavesVolumeAndMute() {
        ApiServer.start()
        // The background route is changed to alpha 0.0 only for this open; finally puts the 0.6
        // route back even if open throws.
        ApiServer.route("/room/bg") { mapOf("enabled" to true, "visible" to true, "alpha" to 0.0) }
        try {
            open("2004", 15)
        } finally {
            ApiServer.route("/room/bg") { mapOf("enabled" to true, "visible" to true, "alpha" to 0.6) }
        }
        send(BottomSheetIntent.Tuning)
        // With that background the tuning panel is expected to offer only Volume and Mute.
        assertEquals(listOf("Volume", "Mute"), tuning())
    }

    @Test
    fun collectRoomThenUncollectAfterConfirm() {
        open("2005", 16)
        // On a room that is not yet collected, this command collects it at once with a toast, and
        // isOwner then reads true.
        assertTrue(vm.handleWebCommand(WebCommand(WebCommands.CANCEL_COLLECT.value)))
        assertEquals("Room added to favourites", toast())
        assertTrue(controller.roomInfo.value.isOwner())
        // The same command on a collected room raises a confirmation alert, and removal happens
        // only after onConfirm.
        vm.handleWebCommand(WebCommand(WebCommands.CANCEL_COLLECT.value))
        (nextEvent() as RoomEvent.AlertEvent).message.onConfirm()
        assertEquals("Room removed from favourites", toast())
        assertFalse(controller.roomInfo.value.isOwner())
    }

    @Test
    fun roomInfoTellsTheViewerTheRoomIsCollectedOnReentry() {
        open("2009", 20)
        vm.handleWebCommand(WebCommand(WebCommands.CANCEL_COLLECT.value))
        assertEquals("Room added to favourites", toast())
        // Re-entering as the same user still shows the room collected, while another user sees it
        // uncollected.
        open("2009", 20)
        assertTrue(controller.roomInfo.value.isOwner())
        open("2010", 20)
        assertFalse(controller.roomInfo.value.isOwner())
    }

    @Test
    fun unknownWebCommandIsLeftToTheCaller() {
        open("2006", 17)
        // false tells the caller the command was not handled.
        assertFalse(vm.handleWebCommand(WebCommand("nope")))
    }

    @Test
    fun failedMemberLoadToastsTheServersMessage() {
        open("2008", 19)
        send(BottomSheetIntent.Attention("9999"))
        // The server's error text for the unknown member becomes the toast, and the slot stays
        // Empty.
        assertEquals("no member 9999", toast())
        assertEquals(BottomSheetItem.Empty, slot())
    }

    /** The sheet's view whose text is label, once it shows. */
    private fun Dialog.view(label: String): View {
        val found = arrayListOf<View>()
        until {
            // findViewsWithText appends, so the list is cleared each round; its match is looser
            // than equality, so exact text is compared below.
            window!!.decorView.findViewsWithText(found.apply { clear() }, label, View.FIND_VIEWS_WITH_TEXT)
            found.any { (it as TextView).text.toString() == label }
        }
        return found.first { (it as TextView).text.toString() == label }
    }

    @Test
    fun seatItemListsTheSeatsAsTheyChange() {
        ApiServer.start()
        SessionManager.getInstance().signIn("2010", "key", "User 2010", "")
        // Builds the page directly for room 20, without the menu helper.
        val activity = Robolectric.buildActivity(LiveActivity::class.java, Intent().putExtra(LiveActivity.EXTRA_ROOM_ID, 20)).setup().get()
        controller = activity.viewModel.controller as LiveRoomControllerImpl
        until { controller.readyFlow().value }
        activity.bottomSheet.showMenu()
        // Fetches the view model registered for this class in the activity's store and sends it
        // the seat command.
        ViewModelProvider(activity)[LiveBottomSheetViewModel::class.java].handleWebCommand(WebCommand(WebCommands.SEAT.value))
        controller.acceptJoinMic(2010)
        // After acceptJoinMic(2010) the expected list has the first member in seat 1, the viewer
        // in seat 2, and seats 3 to 8 free, joined by newlines into one text.
        val seats = listOf("Seat 1: Ayla", "Seat 2: User 2010") + (3..8).map { "Seat $it: free" }
        ShadowDialog.getLatestDialog().view(seats.joinToString("\n"))
    }

    /** The live page for roomId as userId with its sheet open on the menu. */
    private fun menu(userId: String, roomId: Int): LiveActivity {
        ApiServer.start()
        SessionManager.getInstance().signIn(userId, "key", "User $userId", "")
        val intent = Intent().putExtra(LiveActivity.EXTRA_ROOM_ID, roomId)
        val activity = Robolectric.buildActivity(LiveActivity::class.java, intent).setup().get()
        controller = activity.viewModel.controller as LiveRoomControllerImpl
        // The menu button is pressed only after the room's menu items have loaded.
        until { controller.roomInfo.value.bottoms.isNotEmpty() }
        activity.findViewById<View>(R.id.room_menu)!!.performClick()
        return activity
    }

    @Test
    fun managersSettingsOpensTheAdminPanelAndReportOpensItsPage() {
        menu("1002", 21)
        // For manager 1002, Settings opens the admin panel, and the looper gets 100 ms to switch
        // views before its entries are looked up.
        ShadowDialog.getLatestDialog().view("Settings").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        listOf("memberList", "mic", "setVisible").forEach { ShadowDialog.getLatestDialog().view(it) }
        controller.play("song.mp3")
        // stopRoom is expected to stop the song started above, leaving the player Idle.
        ShadowDialog.getLatestDialog().view("stopRoom").performClick()
        assertEquals(PlayerStatus.Idle, controller.playerStatus.value)
        // User 2011 gets Report in place of Settings.
        val activity = menu("2011", 22)
        ShadowDialog.getLatestDialog().view("Report").performClick()
        until { ShadowDialog.getLatestDialog() is WebViewDialog }
        // Report opens a WebViewDialog, and the state holds the report page under the address that
        // ApiServer.start returns.
        assertEquals(LiveUiState.OpenWeb(ApiServer.start() + "/room/report"), activity.viewModel.uiState.value)
        ShadowDialog.getLatestDialog().cancel()
        until { activity.viewModel.uiState.value == LiveUiState.Live }
    }

    @Test
    fun livePageOpensTheSheetWhichSharesFollowsWithConfirmAndShowsAlerts() {
        val activity = menu("2007", 18)
        val sheet = ShadowDialog.getLatestDialog()
        sheet.view("Share").performClick()
        until { shadowOf(activity).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
        // Tapping the owner row opens the owner's card with its Follow button.
        sheet.view("Owner Ayla · 320 fans").performClick()
        sheet.view("Follow").performClick()
        until { ShadowToast.getTextOfLatestToast() == "Followed" }
        sheet.view("Unfollow").performClick()
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Exactly one AlertDialog has been shown, the unfollow confirmation, so the tap did not
        // raise a second one.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().count { it is AlertDialog })
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() == "Unfollowed" }
        // After unfollowing, the button reads Follow again.
        sheet.view("Follow")
    }
}
