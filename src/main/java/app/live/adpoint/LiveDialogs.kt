/*
 * Turns each state emitted by the view model's uiState into dialogs on the live screen. Each new
 * state first cancels the alert left by the previous one. It then may open a web dialog, or build
 * an alert for an error, a room password or a fee, and finally shows or dismisses a shared loading
 * dialog. The private helpers handle the password button and closing the web dialog, and report
 * back by dispatching LiveEvent values.
 */
@file:JvmName("LiveDialogs")

package app.live.adpoint

import android.text.style.RelativeSizeSpan
import androidx.appcompat.app.AlertDialog
import androidx.core.text.buildSpannedString
import androidx.lifecycle.Lifecycle
import com.app.hero.model.formatPrice
import com.app.hero.ui.R
import com.app.hero.ui.page.live.LiveActivity
import com.app.hero.ui.page.live.LiveEvent
import com.app.hero.ui.page.live.LiveViewModel
import com.app.hero.ui.page.live.dialogHost
import com.app.hero.ui.page.live.utils.LiveFlags
import com.app.hero.ui.page.live.utils.LiveUiState
import com.app.hero.ui.webview.WebViewDialog
import x3.launchWhen as launch
import databinding.LiveRoomPasswordBinding
import dialog.createAlert
import errors.ErrorChecker
import kotlinx.coroutines.flow.collectLatest
import util.ErrorMessages
import util.Toaster

fun LiveActivity.bindDialogs(viewModel: LiveViewModel) {
    // Launched with Lifecycle.State.STARTED. The finally block below dismisses the loading dialog
    // whenever this collection ends or is cancelled, so it is not left on screen.
    launch(Lifecycle.State.STARTED) {
        val loadingDialog = dialogHost
        // Holds only the alert built for the latest state. The web dialog is never stored here, so
        // a later state does not cancel it.
        var currentDialog: AlertDialog? = null
        try {
            viewModel.uiState.collectLatest { state ->
                currentDialog?.cancel()
                currentDialog = when (state) {
                    is LiveUiState.OpenWeb -> {
                        // Declared before construction so the close callback can reach the dialog
                        // instance it belongs to.
                        var webDialog: WebViewDialog? = null
                        val webViewDialog = WebViewDialog(this@bindDialogs, state.url) { success ->
                            cancelWebDialog(viewModel, webDialog, success)
                        }
                        webDialog = webViewDialog
                        webViewDialog.show()
                        null
                    }

                    is LiveUiState.ErrorState -> if (ErrorChecker.instance().matches(state.error.message, true)) {
                        createAlert(
                            message = ErrorMessages.format(state.error, resources),
                            ok = R.string.leave_room,
                            onOk = { finish() }
                        )
                    } else null

                    is LiveUiState.PasswordRequired -> {
                        val binding = LiveRoomPasswordBinding.inflate(layoutInflater)
                        binding.passwordInput.hint = buildSpannedString {
                            append(getString(R.string.room_password))
                            // Shrinks the whole hint, from index 0 to its length, to 60% of the
                            // field's text size.
                            setSpan(RelativeSizeSpan(0.6f), 0, length, 0)
                        }
                        createAlert(
                            title = R.string.input_room_pwd,
                            ok = R.string.dia_ok_str, no = R.string.dia_cancel_str,
                            custom = { binding.root },
                            onNo = { finish() }
                        ).apply {
                            // The positive button checks the password instead of the default handler
                            getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                                // currentDialog is read when the button is tapped, and by then it
                                // holds this password alert.
                                onPasswordConfirm(binding, state, viewModel, currentDialog, this@bindDialogs)
                            }
                        }
                    }

                    is LiveUiState.FeeRequired -> createAlert(
                        message = getString(R.string.live_need_fee, state.payable.formatPrice(resources)),
                        ok = R.string.dia_ok_str,
                        no = R.string.dia_cancel_str,
                        onNo = { finish() },
                        onOk = { viewModel.dispatch(LiveEvent.Pause) }
                    )

                    // Listing every remaining state keeps the when exhaustive. None of these
                    // states needs an alert.
                    LiveUiState.Idle, LiveUiState.Live, LiveUiState.Joining, LiveUiState.Connecting,
                    LiveUiState.Optimizing, LiveUiState.Ended, LiveUiState.Closed -> null
                }

                if (state == LiveUiState.Connecting || state == LiveUiState.Joining || state == LiveUiState.Optimizing) {
                    // Optimizing shows its own text only while LiveFlags.isOptimizing is set.
                    // Otherwise it shows the same connecting text as Connecting and Joining.
                    val msgId = if (state == LiveUiState.Optimizing && LiveFlags.isOptimizing) R.string.optimizing else R.string.connecting
                    loadingDialog.show(getString(msgId))
                } else {
                    loadingDialog.dismiss()
                }
            }
        } finally {
            loadingDialog.dismiss()
        }
    }
}

private fun cancelWebDialog(model: LiveViewModel, ref: WebViewDialog?, success: Boolean) {
    // ShowGift is dispatched before the dialog is closed. The close is skipped if the reference is
    // still null.
    model.dispatch(LiveEvent.ShowGift)
    ref?.close()
}

private fun onPasswordConfirm(
    binding: LiveRoomPasswordBinding,
    state: LiveUiState.PasswordRequired,
    model: LiveViewModel,
    dialog: AlertDialog?,
    activity: LiveActivity
) {
    // The typed text must equal the state's password exactly. A match starts chat and cancels the
    // alert. A mismatch only shows a toast and leaves the alert open for another try.
    if (binding.passwordInput.editableText.toString() == state.password) {
        model.dispatch(LiveEvent.ChatStart)
        dialog?.cancel()
    } else {
        with(Toaster) { activity.show(R.string.pwd_err) }
    }
}
