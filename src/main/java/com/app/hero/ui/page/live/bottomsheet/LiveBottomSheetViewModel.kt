/*
 * Drives the live room's bottom sheet by turning UI intents and web commands into a two-slot item
 * list that is republished as state. Slot 0 holds the top item, which can be room pages, a member
 * card, tuning controls, a header, idle or loading. Slot 1 holds secondary content such as the
 * admin, seat or effects panels. Work runs in coroutines launched on the base view model. Actions
 * that leave the sheet are sent as Dispatch commands, while audio settings, blacklist changes and
 * room state go to the room controller.
 */
package com.app.hero.ui.page.live.bottomsheet

import com.app.hero.model.SongRole
import com.app.hero.model.SongUtils
import com.app.hero.ui.R
import com.app.hero.ui.page.live.RoomInfo
import com.app.hero.ui.page.live.RoomMemberInfo
import com.app.hero.ui.page.live.RoomMemberInfoRepository
import com.app.hero.ui.page.live.utils.LiveRoomController
import com.app.hero.ui.page.live.utils.VolumeUtils
import com.app.hero.ui.page.web.WebCommand
import com.app.hero.ui.page.web.WebCommands
import com.app.hero.ui.page.web.WebPageArgs
import i8.BottomSheetAction
import i8.BottomSheetCommand
import i8.BottomSheetIntent
import i8.BottomSheetItem
import i8.BottomSheetState
import i8.LiveBottomSheetRepository
import i8.MemberProfile
import app.live.adpoint.TuningItem
import p3.PaymentViewModel
import p3.stateFlow
import u3.ConfirmDialogData
import wn.CrashReporter
import y3.LogEvents
import y3.LogManager
import y3.put
import z8.UserRelationRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Every change to the sheet goes through replaceAt, so both slots are only ever written from one
 * place; the repositories supply network data, and the controller supplies current room, song and
 * audio values.
 */
class LiveBottomSheetViewModel(
    private val repository: LiveBottomSheetRepository,
    private val userInfoRepository: RoomMemberInfoRepository,
    private val okeLive: LiveRoomController,
    private val userRepository: UserRelationRepository,
    private val logManager: LogManager,
) : PaymentViewModel<BottomSheetState, BottomSheetIntent, BottomSheetCommand>() {

    override val stateSource: MutableStateFlow<BottomSheetState> = MutableStateFlow(BottomSheetState())

    /**
     * Reads the controller's room value on every access, so two reads in one coroutine may see
     * different rooms if the controller updates in between.
     */
    private val currentRoomInfo: RoomInfo get() = okeLive.roomInfo.value

    /**
     * Stays null until the owner's profile arrives; the Pages item holds the read-only view, so a
     * late profile reaches the page without slot 0 being replaced.
     */
    private val profileFlow by lazy { MutableStateFlow<MemberProfile?>(null) }
    private val profileStateFlow by lazy { profileFlow.asStateFlow() }

    // user ids whose attention was toggled here; taken out again on the next member info load
    private val attentionToggled by lazy { mutableMapOf<String, Boolean>() }
    /**
     * Fixed at two entries, index 0 for the top item and index 1 for content; replaceAt never adds
     * or removes entries, so the size stays two.
     */
    private val items: MutableList<BottomSheetItem> =
        mutableListOf(BottomSheetItem.Empty, BottomSheetItem.Empty)

    private fun loadContent() {
        launch {
            val roomInfo = currentRoomInfo
            val isAdmin = roomInfo.isAdmin(currentUserId)
            // FLAG entries survive only for admins and SHARE entries only for non-admins, while
            // every other command is kept; the result is split into pages of at most 12, so 25
            // entries give pages of 12, 12 and 1.
            val bottoms = roomInfo.bottoms.filter {
                if (it.cmd == WebCommands.FLAG.value) isAdmin
                else it.cmd != WebCommands.SHARE.value || !isAdmin
            }.chunked(12)
            replaceAt(BottomSheetItem.Pages(currentRoomInfo.title, bottoms, profileStateFlow))
            // Without an owner id the pages stay shown with a null profile, and no profile request
            // is made.
            val userId = currentRoomInfo.ownerId ?: return@launch
            // Load errors are swallowed, which leaves the profile null rather than clearing the
            // pages.
            repository.getMemberProfile(userId).collectOn(
                onStart = null,
                onError = { },
            ) { profile ->
                profileFlow.update { profile }
            }
        }
    }

    private fun updateAttention(
        userId: String,
    ) {
        launch {
            // remove returns true only for a user whose attention was just toggled here, and null
            // otherwise, so a fresh network read is forced once after each toggle.
            userInfoRepository.getRoomMemberInfo(
                roomId = okeLive.roomId,
                loginId = currentUserId,
                userId = userId,
                forceNetwork = attentionToggled.remove(userId)
            ).collectOn { info ->
                replaceAt(BottomSheetItem.Member(info, okeLive.isUserOnMic(userId)))
            }
        }
    }

    private fun setAttention(
        memberInfo: RoomMemberInfo,
        alert: Boolean = true,
    ) {
        launch {
            // Only removing an existing attention asks for confirmation; the dialog's confirm
            // action re-enters with alert set to false so it goes straight to the toggle.
            if (alert && memberInfo.isAttention()) {
                confirmAttention(memberInfo)
            } else {
                toggleAttention(memberInfo)
            }
        }
    }

    private suspend fun confirmAttention(
        memberInfo: RoomMemberInfo
    ) {
        val msg = getString(R.string.live_room_sure_attention, memberInfo.userName)
        val data = ConfirmDialogData(
            title = R.string.live_room_cancel_attention,
            leftBtn = R.string.dia_cancel_str,
            rightBtn = R.string.dia_ok_str,
            message = msg,
        ) { setAttention(memberInfo, false) }
        showDialog(data)
    }

    private fun confirmCancelCollect() {
        // The collect flag sent is the inverse of isOwner(); on success the room copy is stored
        // with collect 1 or 0 to match it, and the toast is chosen by the same flag.
        val collectRoom: () -> Unit = {
            launch {
                val isCollect = !currentRoomInfo.isOwner()
                repository.collectRoom(currentRoomInfo.roomId, currentUserId, isCollect)
                    .collectOn {
                        okeLive.updateRoomInfo(currentRoomInfo.copy(collect = if (isCollect) 1 else 0))
                        showToast(
                            getString(
                                if (isCollect) R.string.live_room_colection_room_suc
                                else R.string.live_room_cancel_colection_room_suc
                            )
                        )
                    }
            }
        }
        // When isOwner() holds, a confirmation dialog runs first and the request is made only from
        // its confirm action.
        if (currentRoomInfo.isOwner()) {
            launch {
                val data = ConfirmDialogData(
                    title = R.string.live_room_cancle_colection,
                    content = R.string.live_room_sure_cancle_colection,
                    leftBtn = R.string.dia_cancel_str,
                    rightBtn = R.string.dia_ok_str,
                ) { collectRoom() }
                showDialog(data)
            }
        } else {
            collectRoom()
        }
    }

    private fun checkFirstIsLoading() {
        // These checks clear slot 0 only when it still holds the kind being dismissed, so a
        // dismissal of an item that was already replaced leaves the newer item alone.
        if (items[0] is BottomSheetItem.Loading) updateItem(0)
    }

    private fun checkFirstIsHeader() {
        if (items[0] is BottomSheetItem.Header) updateItem(0)
    }

    private fun checkFirstIsTuning() {
        if (items[0] is BottomSheetItem.Tuning) updateItem(0)
    }

    private fun setBlacklist(userId: String, isCancel: Boolean) {
        // isCancel true calls addBlacklist and false calls delBlacklist; the same flag is passed
        // to the controller and written to the member card.
        launchJob {
            (if (isCancel) userRepository::addBlacklist else userRepository::delBlacklist)
                .invoke(currentUserId, userId)
                .collectOn { result ->
                    showToast(result.message)
                    okeLive.updateBlacklist(userId, isCancel)
                    // Reads the published state rather than items, and patches the card only if
                    // slot 0 still shows a member when the result arrives.
                    val first = uiState.value.items.firstOrNull()
                    if (first is BottomSheetItem.Member) {
                        replaceAt(first.copy(isBlacklisted = isCancel))
                    }
                }
        }
    }

    private fun onBottomSheetAction(action: BottomSheetAction) {
        // Action types not listed here are ignored.
        when (action) {
            is BottomSheetAction.Member -> {
                setAttention(action.view)
            }

            is BottomSheetAction.Attention -> {
                setBlacklist(
                    userId = action.userId,
                    isCancel = action.isCancel
                )
            }

            is BottomSheetAction.Tuning -> {
                applyTuning(action.view)
            }

            else -> {}
        }
    }

    private fun onShowMemberList() {
        launch {
            sendCommand(
                BottomSheetCommand.Dispatch(
                    BottomSheetAction.MemberList
                )
            )
        }
    }

    private fun onShowGift() {
        launch {
            sendCommand(
                BottomSheetCommand.Dispatch(
                    BottomSheetAction.OpenWeb(
                        WebPageArgs(currentRoomInfo.webUrl)
                    )
                )
            )
        }
    }

    private fun onShowRoomShare() {
        launch {
            sendCommand(BottomSheetCommand.Dispatch(BottomSheetAction.Share(currentRoomInfo.shareInfo)))
        }
    }

    private fun onShowFlag() {
        launch {
            // The Flag and Mic dispatches wait 50 ms before they are sent; the other dispatches go
            // out at once.
            delay(50)
            sendCommand(BottomSheetCommand.Dispatch(BottomSheetAction.Flag))
        }
    }

    private fun onShowMic() {
        launch {
            delay(50)
            sendCommand(
                BottomSheetCommand.Dispatch(
                    BottomSheetAction.Mic(currentRoomInfo.roomId)
                )
            )
        }
    }

    private fun onOpenAdmin() {
        launch {
            // Admin and Seat replace the content slot (index 1), and slot 0 is left as it is.
            replaceAtContent(BottomSheetItem.Admin)
        }
    }

    private fun onOpenMic() {
        launch {
            sendCommand(
                BottomSheetCommand.Dispatch(
                    BottomSheetAction.Seat
                )
            )
        }
    }

    private fun onShowSeat() {
        launch {
            replaceAtContent(BottomSheetItem.Seat)
        }
    }

    private fun onStopRoom() {
        okeLive.stop()
    }

    private fun onSetVisible() {
        launch {
            sendCommand(
                BottomSheetCommand.Dispatch(
                    BottomSheetAction.Visible
                )
            )
        }
    }

    private fun onShowTuning() {
        launch {
            // Builds one of three layouts. The first is for a live song where this user is
            // compere: switch, volume, speed and compere pitch. The second is for a visible room
            // background whose alpha counts as silent: volume and mute only. The third, otherwise,
            // is pitch, volume, reverb, an optional key and mute.
            val data = buildList<TuningItem<*>> {
                val song = okeLive.observeCurrentSong().value
                if (song != null && song.isLive() && song.getRole() == SongRole.Compere) {
                    // A missing room background or state counts as mixer off and slider hidden.
                    val isMixerOn = okeLive.observeRoomBg()?.value?.isEnabled() == true
                    val isSliderVisible = okeLive.observeRoomBg()?.value?.isVisible() == true
                    add(TuningItem.Switch(isMixerOn, isSliderVisible))
                    add(TuningItem.Volume(okeLive.getVolume()))
                    add(TuningItem.Speed(okeLive.getSpeed()))
                    add(TuningItem.ComperePitch(okeLive.getPitch()))
                } else {
                    val roomBg = okeLive.observeRoomBg()?.value
                    if (roomBg != null && roomBg.isVisible() && VolumeUtils.isSilent(roomBg.alpha)) {
                        add(TuningItem.Volume(okeLive.getVolume()))
                        add(TuningItem.Mute(okeLive.isMicMuted()))
                    } else {
                        add(TuningItem.Pitch(okeLive.getPitch()))
                        add(TuningItem.Volume(okeLive.getVolume()))
                        add(TuningItem.Reverb(okeLive.getReverb()))

                        // The song is read again here instead of reusing the earlier value, so it
                        // reflects the controller at this point.
                        val currentSong = okeLive.observeCurrentSong().value
                        // no key adjustment for a chorus song that is not instrumental
                        val hasChorus = currentSong != null && currentSong.isChorus()
                            && !SongUtils.isInstrumental(currentSong)

                        if (!hasChorus) {
                            add(TuningItem.Key(okeLive.key))
                        }
                        add(TuningItem.Mute(okeLive.isMicMuted()))
                    }
                }
            }
            // Tuning from this path goes to slot 0, while effects tuning goes to slot 1;
            // DismissTuning only checks slot 0.
            replaceAt(BottomSheetItem.Tuning(data))

            // The click event is logged only for managers, and only after the list is shown.
            if (currentRoomInfo.isManager()) {
                logManager.logEvent(LogEvents.Events.RoomClick) {
                    put(LogEvents.Param.ROOM_ID, currentRoomInfo.roomId)
                }
            }
        }
    }

    private fun onShowEffects() {
        launch {
            // Echo and voice volume are read before the list is built; treble is added first and
            // only when there is no song or the song is not live.
            val echo = okeLive.getEcho()
            val voiceVolume = okeLive.getVoiceVolume()
            val data = buildList<TuningItem<*>> {
                val song = okeLive.observeCurrentSong().value
                if (song == null || !song.isLive()) {
                    add(TuningItem.Treble(okeLive.getTreble()))
                }
                add(TuningItem.Echo(echo))
                add(TuningItem.Intensity(voiceVolume))
            }
            replaceAtContent(BottomSheetItem.Tuning(data))
        }
    }

    /**
     * Returns false for any command not matched below, so the caller can tell it was not consumed;
     * every matched command returns true even though most only launch work that finishes later.
     */
    fun handleWebCommand(webCommand: WebCommand): Boolean {
        when (webCommand.command) {
            WebCommands.SHOW_DIALOG -> showDialogFromWeb()
            WebCommands.MEMBER_LIST -> onShowMemberList()
            WebCommands.GIFT -> onShowGift()
            WebCommands.SHARE -> onShowRoomShare()
            WebCommands.FLAG -> onShowFlag()
            WebCommands.SEAT -> onShowSeat()
            WebCommands.EFFECTS -> onShowEffects()
            WebCommands.SET_VISIBLE -> onSetVisible()
            WebCommands.STOP_ROOM -> onStopRoom()
            WebCommands.OPEN_MIC -> onOpenMic()
            WebCommands.CANCEL_COLLECT -> confirmCancelCollect()
            WebCommands.MIC -> onShowMic()
            WebCommands.ADMIN -> onOpenAdmin()
            else -> return false
        }
        return true
    }

    private fun showDialogFromWeb() {
    }

    override fun dispatchIntent(intent: BottomSheetIntent) {
        // Tab0, Tab1 and Tab2 put the header, idle and loading states into slot 0; Select clears
        // whichever slot index is given, and an index outside 0 to 1 is ignored by replaceAt.
        when (intent) {
            BottomSheetIntent.Load -> {
                loadContent()
            }

            BottomSheetIntent.Tuning -> {
                onShowTuning()
            }

            is BottomSheetIntent.Attention -> {
                updateAttention(intent.userId)
            }

            is BottomSheetIntent.Action -> {
                onBottomSheetAction(intent.view)
            }

            BottomSheetIntent.Tab1 -> {
                setIdle()
            }

            BottomSheetIntent.Tab0 -> {
                setHeader()
            }

            BottomSheetIntent.DismissHeader -> {
                checkFirstIsHeader()
            }

            is BottomSheetIntent.Select -> {
                updateItem(intent.index)
            }

            BottomSheetIntent.DismissTuning -> {
                checkFirstIsTuning()
            }

            BottomSheetIntent.DismissLoading -> {
                checkFirstIsLoading()
            }

            BottomSheetIntent.Tab2 -> {
                setLoading()
            }
        }
    }

    private fun applyTuning(tuning: TuningItem<*>) {
        launch {
            // Any exception from the controller is reported to the crash reporter and not
            // rethrown, so one failed setting does not cancel the coroutine scope.
            runCatching {
                when (tuning) {
                    is TuningItem.Pitch -> {
                        // Pitch and ComperePitch both end up in setLevel; only the item kind shown
                        // differs.
                        okeLive.setLevel(tuning.value)
                    }

                    is TuningItem.Bass -> {
                        okeLive.setBass(tuning.value)
                    }

                    is TuningItem.Echo -> {
                        okeLive.setEcho(tuning.value)
                    }

                    is TuningItem.Key -> {
                        // Key values are truncated to Int, so 2.9 becomes 2.
                        okeLive.setKey(tuning.value.toInt())
                    }

                    is TuningItem.Volume -> {
                        okeLive.setVolume(tuning.value)
                    }

                    is TuningItem.Reverb -> {
                        okeLive.setReverb(tuning.value)
                    }

                    is TuningItem.Intensity -> {
                        okeLive.setVoiceVolume(tuning.value)
                    }

                    is TuningItem.Treble -> {
                        okeLive.setTreble(tuning.value)
                    }

                    is TuningItem.ComperePitch -> {
                        okeLive.setLevel(tuning.value)
                    }

                    is TuningItem.Speed -> {
                        okeLive.setSpeed(tuning.value)
                    }

                    is TuningItem.Switch -> {
                        // The switch value is applied with a fixed second argument of 0L.
                        okeLive.setSwitches(tuning.value, 0L)
                    }

                    is TuningItem.Mute -> {
                        okeLive.setMicMuted(tuning.value)
                    }

                    else -> {}
                }
            }.exceptionOrNull()?.let { CrashReporter.report(it) }
        }
    }


    private fun setHeader() {
        replaceAt(BottomSheetItem.Header)
    }

    private fun setIdle() {
        replaceAt(BottomSheetItem.Idle)
    }

    private fun setLoading() {
        replaceAt(BottomSheetItem.Loading)
    }


    private fun updateItem(index: Int) {
        replaceAt(index, BottomSheetItem.Empty)
    }

    private fun replaceAt(index: Int, item: BottomSheetItem) {
        // Out-of-range indices are dropped without any error or state change.
        if (index in items.indices) {
            stateFlow.update {
                // The shared list is mutated inside the update lambda; that is harmless on a retry
                // because the same index gets the same item again. toList publishes a snapshot, so
                // later writes to items do not change state that has already been emitted.
                items[index] = item
                it.copy(items = items.toList())
            }
        }
    }

    private fun replaceAt(item: BottomSheetItem) {
        replaceAt(0, item)
    }

    private fun replaceAtContent(item: BottomSheetItem) {
        replaceAt(1, item)
    }

    private suspend fun toggleAttention(memberInfo: RoomMemberInfo) {
        // Sends the inverse of the current attention; for example, attention 1 sends false, the
        // copy gets attention 0, and the toast says cancellation succeeded.
        repository.setAttention(currentUserId, memberInfo.userId, !memberInfo.isAttention())
            .collectOn {
                // Marks this user so the next updateAttention passes forceNetwork = true.
                attentionToggled[memberInfo.userId] = true
                val copy = memberInfo.copy(attention = if (!memberInfo.isAttention()) 1 else 0)
                // As with the blacklist, the card is patched only if slot 0 still shows a member.
                val first = uiState.value.items.firstOrNull()
                if (first is BottomSheetItem.Member) {
                    replaceAt(first.copy(view = copy))
                }
                val msg = getString(
                    if (copy.isAttention()) R.string.dia_attent_succ
                    else R.string.cancel_attent_succ
                )
                showToast(msg)
            }
    }

    override fun onCleared() {
        // The controller is released before the base class clears, while this view model still
        // holds it.
        okeLive.release()
        super.onCleared()
    }

}
