/*
 * Holds the room's entry stage in ui and its view state in state, exposing both read-only.
 * Construction registers the controller globally, subscribes to its errors, events and current
 * song, then starts connect(). The entry answer is kept in entry, and next() re-reads it after
 * each step, so clearing a field to null is what marks that step done. Page events, the
 * controller's own events and the sheet's Mic action all go through dispatch(), which acts on the
 * controller and state or forwards the event to pageEvents.
 */
package com.app.hero.ui.page.live

import account.AccountManager
import action.LiveAction
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixmerix.IxmeRixAccess
import com.app.hero.model.LiveSong
import com.app.hero.ui.page.live.utils.LinkMicController
import com.app.hero.ui.page.live.utils.LinkMicRole
import com.app.hero.ui.page.live.utils.LiveBurst
import com.app.hero.ui.page.live.utils.LiveCallback
import com.app.hero.ui.page.live.utils.LiveFlags
import com.app.hero.ui.page.live.utils.LiveRoomController
import com.app.hero.ui.page.live.utils.LiveUiState
import entity.ItemList
import i8.BottomSheetAction
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The live page's model over the room's controller: enters the room step by step (entry checks,
 * password, fee, join), keeps the room's view state and acts on the page's events.
 */
class LiveViewModel(val controller: LiveRoomController) : ViewModel() {
    private val repository = LiveEntryRepository(controller.roomId)
    /**
     * The last entry answer; it starts with all three fields null and only ever loses fields:
     * password on ChatStart, and fee after a paid answer.
     */
    private var entry = LiveEntryRepository.Entry()
    private var roomEntity = ItemList()

    /**
     * Idle only until init calls connect(); after that, any controller error or failed call moves
     * it to ErrorState, whatever stage it was in.
     */
    private val ui = MutableStateFlow<LiveUiState>(LiveUiState.Idle)
    val uiState: StateFlow<LiveUiState> = ui.asStateFlow()

    /**
     * These are snapshots written only on ShowSing, so the view sees the position as of the last
     * ShowSing, not a running clock.
     */
    private val position = MutableStateFlow(0f)
    private val duration = MutableStateFlow(0f)
    /**
     * Built once: the stateIn calls start collecting at construction and show 0 users and no
     * previews until the controller emits. Later changes only copy in singContent, roomADPointInfo
     * and liveUser.
     */
    private val state = MutableStateFlow(
        LiveViewState(
            userCount = controller.audienceCount.stateIn(viewModelScope, SharingStarted.Eagerly, 0),
            songCount = controller.queueCount,
            publicChatMsg = controller.chatMessages(viewModelScope),
            privateChatUnread = emptyFlow(),
            liveGift = controller.gifts,
            roomReward = MutableStateFlow(null),
            liveCallback = MutableSharedFlow<LiveCallback>().asSharedFlow(),
            userPreview = controller.userPreview().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList()),
            livePosition = position.asStateFlow(),
            liveDuration = duration.asStateFlow(),
            liveBurst = emptyFlow<LiveBurst?>(),
        )
    )

    /**
     * With no replay, events emitted while nobody collects pageEvents are lost. The 16 slots let
     * tryEmit succeed for a slow collector; once they are full, tryEmit returns false and the
     * event is dropped.
     */
    private val events = MutableSharedFlow<LiveEvent>(extraBufferCapacity = 16)

    /** Events the page itself acts on (share, another room). */
    val pageEvents: SharedFlow<LiveEvent> = events.asSharedFlow()

    fun liveState(): StateFlow<LiveViewState> = state.asStateFlow()

    init {
        // Makes this controller the one IxmeRixAccess hands out; onCleared() clears it only if it
        // is still this one.
        IxmeRixAccess.getInstance().room = controller
        viewModelScope.launch { controller.errors.collect { ui.value = LiveUiState.ErrorState(it) } }
        viewModelScope.launch { controller.events.collect { dispatch(it) } }
        viewModelScope.launch {
            // Re-derives the sing panel whenever either the current song or the link-mic
            // controller changes, since a Stream keeps the link-mic it was built with.
            combine(controller.observeCurrentSong(), controller.linkMicController) { song, linkMic -> contentOf(song, linkMic) }
                .collect { content -> state.update { it.copy(singContent = content) } }
        }
        connect()
    }

    /**
     * A null song gives None. A live song gives a Stream holding the controller's song flow
     * itself, so the panel keeps following later songs. Any other song gives a FigureShow
     * delegating to it.
     */
    private fun contentOf(song: LiveSong?, linkMic: LinkMicController?): LiveSingContent = when {
        song == null -> LiveSingContent.None
        song.isLive() -> LiveSingContent.Stream(controller.observeCurrentSong(), linkMic)
        else -> LiveSingContent.FigureShow(song)
    }

    /**
     * Runs once, from init. A failed entry stays in ErrorState and nothing here retries it; on
     * success the ad corner shows before the checks run.
     */
    private fun connect() {
        ui.value = LiveUiState.Connecting
        viewModelScope.launch {
            runCatching { repository.enter() }
                .onSuccess { entered ->
                    entry = entered
                    state.update { it.copy(roomADPointInfo = entered.ad) }
                    next()
                }
                .onFailure { ui.value = LiveUiState.ErrorState(it) }
        }
    }

    /** The next entry step: the password, then the fee, then joining the room. */
    private fun next() {
        // Copied to locals so the smart casts to non-null hold inside the when.
        val password = entry.password
        val fee = entry.fee
        // Password comes before fee: an entry with both shows PasswordRequired first. ChatStart
        // clears it, so the next call shows FeeRequired; a paid fee clears that, and the third
        // call joins.
        when {
            password != null -> ui.value = LiveUiState.PasswordRequired(password)
            fee != null -> ui.value = LiveUiState.FeeRequired(fee)
            else -> join()
        }
    }

    /**
     * Shows Optimizing instead of Joining when a same-room Reconnect set the flag. It then waits
     * for readyFlow's first true before clearing the flag and going Live; the wait ends with the
     * model's scope.
     */
    private fun join() {
        ui.value = if (LiveFlags.isOptimizing) LiveUiState.Optimizing else LiveUiState.Joining
        controller.enter()
        viewModelScope.launch {
            controller.readyFlow().first { it }
            LiveFlags.isOptimizing = false
            ui.value = LiveUiState.Live
        }
    }

    /** The fee prompt was accepted: entering waits until the fee is paid. */
    private fun pay() {
        viewModelScope.launch {
            runCatching { repository.pay() }
                .onSuccess {
                    entry = entry.copy(fee = null)
                    next()
                }
                .onFailure { ui.value = LiveUiState.ErrorState(it) }
        }
    }

    /**
     * Null while the room has no link-mic, and then every link-mic event below does nothing.
     */
    private val linkMic get() = controller.linkMicController.value

    private val songId get() = controller.observeCurrentSong().value?.queueId ?: 0L

    fun dispatch(event: LiveEvent) {
        when (event) {
            LiveEvent.ChatStart -> {
                entry = entry.copy(password = null)
                next()
            }
            LiveEvent.Pause -> pay()
            LiveEvent.ShowSing -> viewModelScope.launch {
                position.value = controller.getCurrentPosition()
                duration.value = controller.duration
            }
            LiveEvent.ShowPause -> controller.setPaused(true)
            LiveEvent.ShowResume -> controller.setPaused(false)
            LiveEvent.ShowGift -> if (ui.value is LiveUiState.OpenWeb) ui.value = LiveUiState.Live
            LiveEvent.Leave -> {
                controller.exit()
                ui.value = LiveUiState.Closed
            }
            // The same room is entered again to optimise the line; another room opens in a new page.
            is LiveEvent.Reconnect -> if (event.roomId == controller.roomId) {
                // The flag makes join() show Optimizing; the entry checks are not repeated, only
                // exit and join.
                LiveFlags.isOptimizing = true
                controller.exit()
                join()
            } else events.tryEmit(event)
            is LiveEvent.SendMsg -> viewModelScope.launch { controller.sendText(event.msg) }
            is LiveEvent.TagUser -> state.update { it.copy(liveUser = event.info) }
            is LiveEvent.LiveInfoUpdated -> roomEntity = event.info
            is LiveEvent.LmSwitch -> linkMic?.setLinkMicEnabled(songId, event.lmOn)
            is LiveEvent.LmAccept -> viewModelScope.launch { linkMic?.approveUser(controller.getUser(event.userId)) }
            is LiveEvent.LmExit -> viewModelScope.launch {
                linkMic?.removeUser(controller.getUser(event.userId), AccountManager.currentUserId())
            }
            is LiveEvent.LmMute -> linkMic?.setMuted(event.allMute || event.mute)
            LiveEvent.LinkMicOpen, LiveEvent.LinkMicClose -> linkMic?.let { lm ->
                // Open asks to join when not on the list; Close cancels the request or leaves the mic.
                val role = lm.state.value.role
                // Case by case: role None with Open runs, and None with Close does not. Any other
                // role except Initiator runs only with Close, and Initiator never runs.
                if (role != LinkMicRole.Initiator && (role == LinkMicRole.None) == (event == LiveEvent.LinkMicOpen)) viewModelScope.launch {
                    val self = AccountManager.currentUserId()
                    lm.operateUser(controller.getUser(self), self, controller::getUser)
                }
            }
            else -> events.tryEmit(event)
        }
    }

    fun send(action: LiveAction) {
        when (action) {
            LiveAction.LinkEnded -> {
                controller.setMicMuted(true)
                state.update { it.copy(liveUser = null) }
            }
            // Link-mic switched off: the linked users' microphones close, the singer's stays.
            LiveAction.MicOff -> if (linkMic?.state?.value?.role != LinkMicRole.Initiator) controller.setMicMuted(true)
        }
    }

    /** The bottom sheet's requests to the page (the list, seat and admin panels are the activity's). */
    fun onSheetAction(action: BottomSheetAction) {
        when (action) {
            is BottomSheetAction.OpenWeb -> ui.value = LiveUiState.OpenWeb(action.args.url)
            is BottomSheetAction.Share -> events.tryEmit(LiveEvent.ShowShare)
            is BottomSheetAction.Mic -> dispatch(LiveEvent.LinkMicOpen)
            // The room background's slider shows or hides; its mixer switch stays as it is.
            BottomSheetAction.Visible -> controller.setSwitches(controller.observeRoomBg().value?.isEnabled() == true, 1L)
            else -> Unit
        }
    }

    /** The room's share text (its template filled in with the room's name and id). */
    fun shareText(): String = roomEntity.shareText.orEmpty()

    /**
     * The identity check keeps a newer model's controller registered if one replaced this one;
     * release() follows either way.
     */
    override fun onCleared() {
        if (IxmeRixAccess.getInstance().room === controller) IxmeRixAccess.getInstance().room = null
        controller.release()
    }
}
