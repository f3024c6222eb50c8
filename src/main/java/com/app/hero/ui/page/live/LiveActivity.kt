/*
 * Hosts a live room. onCreate builds the LiveViewModel around a LiveRoomControllerImpl for the
 * intent's room id, wires the bottom sheet, registers broadcasts, and starts lifecycle-bound
 * collectors that render the room into text views. Page events from the view model drive sharing,
 * reconnecting by relaunching this page, member cards, and the game's text-input dialog. The sing
 * panel fragment is added while a song is current and removed when there is none. AppEnv and
 * StoragePaths are initialized before anything else in onCreate that may read them.
 */
package com.app.hero.ui.page.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.live.adpoint.IntentEventCollector
import app.live.adpoint.bindDialogs
import app.live.adpoint.setupAdPoint
import app.live.sing.LiveSingFragment
import com.app.hero.ui.R
import com.app.hero.ui.page.live.bottomsheet.LiveBottomSheet
import com.app.hero.ui.page.live.utils.LiveRoomControllerImpl
import com.app.hero.ui.page.live.utils.LiveUiState
import com.app.hero.ui.page.live.utils.isSelf
import com.app.hero.ui.page.live.utils.toLiveUser
import com.app.hero.ui.page.live.utils.vehicle
import com.app.hero.ui.page.web.WebCommands
import com.welrafen.okelive.QueueUser
import dialog.createAlert
import env.AppEnv
import i8.BottomSheetAction
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import resource.Resource
import storage.StoragePaths
import utils.removeFromParent
import x3.launchOnLifecycle

/** The live room page for the room id in its intent (EXTRA_ROOM_ID). */
class LiveActivity : AppCompatActivity() {
    /**
     * Created in onCreate. Fragments such as the sing panel read it through the activity, so they
     * must not use it before onCreate has run.
     */
    lateinit var viewModel: LiveViewModel
        private set
    /**
     * The sing panel opens its tuning view through this sheet.
     */
    lateinit var bottomSheet: LiveBottomSheet
        private set

    /**
     * The open text-input dialog, kept so that a new request or ChatEnd can dismiss it.
     */
    private var input: AlertDialog? = null
    /**
     * The spare buffer lets tryEmit in onReceive succeed without suspending. The flow has no
     * replay, so intents that arrive while no collector is active are lost.
     */
    private val broadcasts = MutableSharedFlow<Intent>(extraBufferCapacity = 16)
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcasts.tryEmit(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppEnv.init(this)
        StoragePaths.init(this)
        // Falls back to 0 when the extra is missing.
        val roomId = intent.getIntExtra(EXTRA_ROOM_ID, 0)
        // The factory runs only when this activity has no LiveViewModel yet. Across a
        // configuration change, the existing controller and its room id are kept.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LiveViewModel(LiveRoomControllerImpl(applicationContext, roomId)) as T
        }).get(LiveViewModel::class.java)
        setContentView(R.layout.live_activity)
        // Actions handled here open lists or run sheet commands; every other action goes to the
        // view model.
        bottomSheet = LiveBottomSheet(this, viewModel.controller) { action ->
            when (action) {
                BottomSheetAction.MemberList -> showUsers()
                BottomSheetAction.Seat -> bottomSheet.runCommand(WebCommands.SEAT.value)
                // FLAG, the managers' menu item, opens the sheet's admin panel.
                BottomSheetAction.Flag -> bottomSheet.runCommand(WebCommands.ADMIN.value)
                else -> viewModel.onSheetAction(action)
            }
        }
        text(R.id.room_menu).setOnClickListener { bottomSheet.showMenu() }

        bindDialogs(viewModel)
        setupAdPoint(viewModel)
        registerBroadcasts()
        showRoom()
        launchOnLifecycle {
            viewModel.pageEvents.collect { event ->
                when (event) {
                    LiveEvent.ShowShare -> share()
                    is LiveEvent.Reconnect -> {
                        // Restarts the page for the event's room id and closes this one, so a new
                        // view model and controller are built.
                        startActivity(Intent(this@LiveActivity, LiveActivity::class.java).putExtra(EXTRA_ROOM_ID, event.roomId))
                        finish()
                    }
                    is LiveEvent.FollowUser -> bottomSheet.showMember(event.userId.toString())
                    // The game's page asks for text: what the user types goes back to the game.
                    is LiveEvent.SetText -> EditText(this@LiveActivity).let { field ->
                        field.setText(event.text)
                        // Only one input dialog stays open, because a repeated request replaces
                        // the earlier one.
                        input?.dismiss()
                        // OK sends the field's text through the controller; cancel sends nothing.
                        input = createAlert(ok = R.string.dia_ok_str, no = R.string.dia_cancel_str, custom = { field },
                            onOk = { viewModel.controller.sendInputText(field.text.toString()) })
                    }
                    LiveEvent.ChatEnd -> input?.dismiss()
                    else -> Unit
                }
            }
        }
        launchOnLifecycle {
            // Reaching the Closed state ends the page.
            viewModel.uiState.collect { if (it == LiveUiState.Closed) finish() }
        }
    }

    private fun registerBroadcasts() {
        val filter = IntentFilter().apply {
            listOf("android.media.VOLUME_CHANGED_ACTION", Intent.ACTION_HEADSET_PLUG, "signInKRoom", "notify_konline_reward_res")
                .forEach(::addAction)
        }
        // From Android 13, the receiver is registered as not exported. Older versions use the
        // plain registration call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, filter)
        // Each intent goes to IntentEventCollector together with the view model, on a
        // lifecycle-bound scope.
        launchOnLifecycle { broadcasts.collect(IntentEventCollector(this@LiveActivity, viewModel)) }
    }

    /** The room's name, notice, counts and song; the sing panel while a song is on. */
    private fun showRoom() {
        val controller = viewModel.controller
        launchOnLifecycle {
            controller.roomInfo.collect {
                text(R.id.room_title).text = it.title
                text(R.id.room_notice).text = it.roomNotice
            }
        }
        launchOnLifecycle {
            // Takes the state present at this moment. Its count flows are followed, but a state
            // object that later replaces it is not.
            val state = viewModel.liveState().value
            combine(state.userCount, state.songCount) { users, songs -> getString(R.string.live_room_counts, users, songs) }
                .collect { text(R.id.room_counts).text = it }
        }
        launchOnLifecycle {
            // The countdown before a queued song starts.
            controller.countdown.state.collect { countdown ->
                text(R.id.room_countdown).isVisible = countdown != null
                // The label shows the song's name and the seconds left, and is hidden while the
                // countdown is null.
                countdown?.let { text(R.id.room_countdown).text = getString(R.string.live_room_countdown, it.song.songName, it.seconds) }
            }
        }
        launchOnLifecycle {
            // The AIQA game's page shows while a game is open.
            controller.aiqaWebView.collect { page ->
                val container = ActivityCompat.requireViewById<FrameLayout>(this@LiveActivity, R.id.aiqa_container)
                // Cleared first so that at most one game page shows. The page is detached from any
                // earlier parent before it is added, because a view can have only one parent.
                container.removeAllViews()
                page?.let { it.removeFromParent(); container.addView(it) }
                container.isVisible = page != null
            }
        }
        launchOnLifecycle {
            // The room's last chat lines, with the gifts sent.
            val state = viewModel.liveState().value
            val lines = ArrayDeque<String>()
            // A public chat line is "name: text", leaving out a missing name or text. A gift line
            // counts 1 when no count is given, and shows the receiver's id when no user info is
            // found.
            merge(
                state.publicChatMsg.mapNotNull { (it as? Resource.Success)?.data?.let { item -> listOfNotNull(item.extra?.userName, item.message?.getText()).joinToString(": ") } },
                state.liveGift.map { getString(R.string.live_room_gift, it.giftName, it.giftCount ?: 1, controller.getUserInfo(it.toUserId)?.userName ?: it.toUserId) },
            ).collect { line ->
                lines.addLast(line)
                // Keeps only the last CHAT_LINES lines, so the sixth line pushes out the first.
                if (lines.size > CHAT_LINES) lines.removeFirst()
                text(R.id.room_chat).text = lines.joinToString("\n")
            }
        }
        launchOnLifecycle {
            controller.songs.collect { songs ->
                // Each queued song (its song list entity) with its singer, marked when it is you or has a car.
                val users = songs.map { song -> song.toLiveUser().let { QueueUser(it.userId, it.userName, controller.getUserInfo(it.userId.toString())?.car != null) } }
                // Entities and users are built from the same list in the same order, so zip pairs
                // each song with its own singer.
                val entities = songs.map { with(RoomEntityMapper) { it.toSongEntity() } }
                text(R.id.room_queue).text = getString(R.string.live_room_queue, entities.zip(users).joinToString { (entity, user) ->
                    val name = (if (user.isSelf()) getString(R.string.live_room_you, user.userName) else user.userName)
                        .let { if (user.vehicle() > 0) getString(R.string.live_room_car, it) else it }
                    getString(R.string.live_room_queue_song, entity.songName, name)
                })
            }
        }
        launchOnLifecycle {
            // Reacts only when the current song actually changes; collectLatest drops work for an
            // older song.
            viewModel.liveState().map { it.currentSong }.distinctUntilChanged().collectLatest { song ->
                text(R.id.room_song).text =
                    song?.let { getString(R.string.live_room_song, it.songName, it.userName) } ?: getString(R.string.live_room_no_song)
                val panel = supportFragmentManager.findFragmentById(R.id.sing_container)
                // A panel is added only when none exists, so one fragment serves a run of songs.
                // It is removed only when no song remains.
                if (song != null && panel == null) {
                    supportFragmentManager.beginTransaction().add(R.id.sing_container, LiveSingFragment()).commit()
                } else if (song == null && panel != null) {
                    supportFragmentManager.beginTransaction().remove(panel).commit()
                }
            }
        }
    }

    /** The room's users; a tap opens the user's member card in the sheet. */
    private fun showUsers() = lifecycleScope.launch {
        // Requests users with no practical limit and takes only the first list the flow emits.
        val users = viewModel.controller.userPreview(Int.MAX_VALUE).first()
        AlertDialog.Builder(this@LiveActivity).setItems(users.map { it.userName }.toTypedArray()) { _, i ->
            bottomSheet.showMember(users[i].userId.toString())
        }.show()
    }

    /**
     * Throws if the id is not in the layout.
     */
    private fun text(id: Int): TextView = ActivityCompat.requireViewById(this, id)

    private fun share() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, viewModel.shareText())
        startActivity(Intent.createChooser(send, getString(R.string.live_room_share)))
    }

    override fun onDestroy() {
        // Pairs with the registration made once in onCreate.
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_ROOM_ID = "room_id"
        /**
         * The number of lines room_chat shows.
         */
        private const val CHAT_LINES = 5
    }
}
