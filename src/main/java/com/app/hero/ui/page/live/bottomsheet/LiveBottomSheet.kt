/*
 * Turns the view model's ui state into plain views inside one reusable bottom dialog, and turns
 * clicks into intents sent back to it. The view model comes from the activity's ViewModelProvider.
 * Init collects its state, rebuilding the whole content on each emission, and its commands,
 * passing each Dispatch to onDispatch. The show functions send their intent before showing the
 * dialog, and every dismiss sends DismissTuning and DismissLoading. Menu commands the view model
 * does not handle leave as OpenWeb actions.
 */
package com.app.hero.ui.page.live.bottomsheet

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.live.adpoint.TuningItem
import com.app.hero.ui.R
import com.app.hero.ui.page.live.RoomEntityMapper
import com.app.hero.ui.page.live.collectUiState
import com.app.hero.ui.page.live.utils.LiveRoomController
import com.app.hero.ui.page.web.WebCommand
import com.app.hero.ui.page.web.WebCommands
import com.app.hero.ui.page.web.WebPageArgs
import i8.BottomSheetAction
import i8.BottomSheetCommand
import i8.BottomSheetIntent
import i8.BottomSheetItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The live page's bottom sheet: shows BottomSheetState.items, sends its controls' intents and hands
 * each BottomSheetCommand.Dispatch to onDispatch. The view model lives as long as the page.
 */
class LiveBottomSheet(
    private val activity: ComponentActivity,
    controller: LiveRoomController,
    private val onDispatch: (BottomSheetAction) -> Unit,
) {
    /**
     * Scoped to the activity, so every sheet in it shares one instance; the factory, and with it
     * this controller, is used only when none exists yet.
     */
    private val viewModel: LiveBottomSheetViewModel = ViewModelProvider(activity, LiveBottomSheetViewModelFactory(controller))
        .get(LiveBottomSheetViewModel::class.java)

    private val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Built once and reused for every show: bottom-aligned, full width, and as tall as its
     * content.
     */
    private val dialog = Dialog(activity).apply {
        setContentView(ScrollView(activity).apply { addView(content) })
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        setOnDismissListener {
            send(BottomSheetIntent.DismissTuning)
            send(BottomSheetIntent.DismissLoading)
        }
    }
    /**
     * Jobs of the last render's live views; render() cancels them before clearing content, so old
     * views stop updating.
     */
    private var profileJob: Job? = null
    private val seats = controller.seats
    private var seatJob: Job? = null

    init {
        activity.collectUiState(viewModel)
        // launchWhenStarted pauses the collection while the activity is below STARTED, and each
        // state is drawn from scratch.
        activity.lifecycleScope.launchWhenStarted { viewModel.uiState.collect { render(it.items) } }
        activity.lifecycleScope.launchWhenStarted {
            viewModel.commands.collect { command ->
                when (command) {
                    is BottomSheetCommand.Dispatch -> onDispatch(command.action)
                }
            }
        }
    }

    /** Opens the sheet on the room's menu pages. */
    fun showMenu() = open(BottomSheetIntent.Load)

    fun showTuning() = open(BottomSheetIntent.Tuning)

    /** Opens the sheet on userId's member card. */
    fun showMember(userId: String) = open(BottomSheetIntent.Attention(userId))

    private fun open(intent: BottomSheetIntent) {
        send(intent)
        dialog.show()
    }

    private fun send(intent: BottomSheetIntent) = viewModel.dispatchIntent(intent)

    /** Commands the view model does not handle open as a web page. */
    fun runCommand(cmd: String) {
        // The command string doubles as the web page's url when the view model declines it.
        if (!viewModel.handleWebCommand(WebCommand(cmd))) onDispatch(BottomSheetAction.OpenWeb(WebPageArgs(cmd)))
    }

    /**
     * Rebuilds everything: a fixed row of menu, tuning and effects buttons, then each item in list
     * order.
     */
    private fun render(items: List<BottomSheetItem>) {
        profileJob?.cancel()
        seatJob?.cancel()
        content.removeAllViews()
        content.addView(row(
            button(activity.getString(R.string.sheet_menu)) { send(BottomSheetIntent.Load) },
            button(activity.getString(R.string.sheet_tuning)) { send(BottomSheetIntent.Tuning) },
            button(activity.getString(R.string.sheet_effects)) { runCommand(WebCommands.EFFECTS.value) },
        ))
        items.forEach { item ->
            when (item) {
                // Empty and Idle add nothing below the top row.
                BottomSheetItem.Empty, BottomSheetItem.Idle -> Unit
                BottomSheetItem.Header -> text(activity.getString(R.string.sheet_header))
                BottomSheetItem.Loading -> {
                    content.addView(ProgressBar(activity))
                    text(activity.getString(R.string.sheet_loading))
                }
                is BottomSheetItem.Pages -> renderPages(item)
                is BottomSheetItem.Member -> renderMember(item)
                is BottomSheetItem.Tuning -> item.items.forEach(::renderTuning)
                // Four buttons, each labelled with its command's value and running it.
                BottomSheetItem.Admin -> commandRow(WebCommands.MEMBER_LIST, WebCommands.MIC, WebCommands.SET_VISIBLE, WebCommands.STOP_ROOM)
                BottomSheetItem.Seat -> {
                    // The room's seats, a line each, as they change.
                    val list = text("")
                    // Unlike init's collectors, this runs on lifecycleScope without the STARTED
                    // gate, until the next render cancels it. Each seat list rewrites the one
                    // TextView, and a free seat shows the sheet_seat_free text.
                    seatJob = activity.lifecycleScope.launch {
                        seats.collect { all ->
                            list.text = all.map { with(RoomEntityMapper) { it.toSeatInfo() } }.joinToString("\n") {
                                activity.getString(R.string.sheet_seat, it.seatId, it.userName ?: activity.getString(R.string.sheet_seat_free))
                            }
                        }
                    }
                    commandRow(WebCommands.OPEN_MIC)
                }
            }
        }
    }

    private fun renderPages(item: BottomSheetItem.Pages) {
        text(item.title)
        // The owner's line opens the owner's member card.
        val owner = text("").apply {
            // Reads the profile at click time and does nothing while it is null.
            setOnClickListener { item.profile.value?.let { send(BottomSheetIntent.Attention(it.userId)) } }
        }
        profileJob = activity.lifecycleScope.launch {
            // A null profile sets null text, which leaves the line empty.
            item.profile.collect { owner.text = it?.let { p -> activity.getString(R.string.sheet_owner, p.userName, p.fansCount) } }
        }
        // One four-column grid per page, whose buttons run the menus' commands.
        item.pages.forEach { page ->
            val grid = GridLayout(activity).apply { columnCount = 4 }
            page.forEach { menu -> grid.addView(button(menu.title) { runCommand(menu.cmd) }) }
            content.addView(grid)
        }
    }

    private fun renderMember(item: BottomSheetItem.Member) {
        val info = item.view
        text(activity.getString(R.string.sheet_member, info.userName, info.userLevel, info.fansCount))
        // The card's image and dynamic image urls, space separated, with null ones skipped; there
        // is no line when resolve() gives null.
        info.resolve()?.let { card -> text(listOfNotNull(card.imageUrl, card.dynamicImgUrl).joinToString(" ")) }
        if (item.isOnMic) text(activity.getString(R.string.sheet_on_mic))
        content.addView(row(
            button(activity.getString(if (info.isAttention()) R.string.sheet_unfollow else R.string.sheet_follow)) {
                send(BottomSheetIntent.Action(BottomSheetAction.Member(info)))
            },
            button(activity.getString(if (item.isBlacklisted) R.string.sheet_unblacklist else R.string.sheet_blacklist)) {
                // Asks for the opposite of the current state, so a blacklisted user sends false.
                send(BottomSheetIntent.Action(BottomSheetAction.Attention(info.userId, !item.isBlacklisted)))
            },
        ))
    }

    private fun renderTuning(item: TuningItem<*>) {
        val applyItem = { changed: TuningItem<*> -> send(BottomSheetIntent.Action(BottomSheetAction.Tuning(changed))) }
        // The class's simple name is the only label tuning rows get.
        val label = item.javaClass.simpleName
        when (item) {
            is TuningItem.Level -> {
                text(label)
                content.addView(SeekBar(activity).apply {
                    // Maps value onto the bar. For a range of 0.0 to 2.0 and the default max of
                    // 100, value 0.5 gives progress 25, and releasing at 50 sends back 1.0.
                    val span = item.range.endInclusive - item.range.start
                    progress = ((item.value - item.range.start) / span * max).toInt()
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) = Unit
                        override fun onStartTrackingTouch(bar: SeekBar) = Unit
                        // Only the release sends a change, so there is one action per drag rather
                        // than per step.
                        override fun onStopTrackingTouch(bar: SeekBar) {
                            applyItem(item.withValue(item.range.start + span * bar.progress / bar.max))
                        }
                    })
                })
            }
            is TuningItem.Mute -> content.addView(check(label, item.value) { applyItem(item.withValue(it)) })
            is TuningItem.Switch -> content.addView(check(label, item.value) { applyItem(item.withValue(it)) }.apply {
                // A switch stays shown but cannot be toggled while its slider is hidden.
                isEnabled = item.isSliderVisible
            })
        }
    }

    private fun commandRow(vararg commands: WebCommands) {
        content.addView(row(*commands.map { c -> button(c.value) { runCommand(c.value) } }.toTypedArray()))
    }

    /**
     * Adds the view to content at once and returns it, so callers can fill it in later.
     */
    private fun text(value: String) = TextView(activity).apply { text = value }.also { content.addView(it) }

    /**
     * Unlike text(), this is not added; the caller places it in a row or grid.
     */
    private fun button(label: String, onClick: () -> Unit) = Button(activity).apply {
        text = label
        setOnClickListener { onClick() }
    }

    private fun check(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = CheckBox(activity).apply {
        text = label
        isChecked = checked
        // Set after isChecked, so the initial value does not fire onChange.
        setOnCheckedChangeListener { _, value -> onChange(value) }
    }

    /**
     * LinearLayout's default orientation is horizontal, so the views line up side by side.
     */
    private fun row(vararg views: View) = LinearLayout(activity).apply { views.forEach { addView(it) } }
}
