/*
 * Builds and shows an AlertDialog from an optional title, message, custom view and buttons.
 */
package dialog

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** Shows an alert; no = null leaves out the negative button. */
fun Context.createAlert(
    @StringRes title: Int? = null,
    message: String? = null,
    @StringRes ok: Int,
    @StringRes no: Int? = null,
    custom: (() -> View)? = null,
    onOk: () -> Unit = {},
    onNo: () -> Unit = {},
): AlertDialog = AlertDialog.Builder(this).apply {
    title?.let { setTitle(it) }
    message?.let { setMessage(it) }
    // The custom view factory is called once, only when it is given.
    custom?.let { setView(it()) }
    // Back presses and outside taps do not dismiss it, so the user must press a button.
    setCancelable(false)
    setPositiveButton(ok) { _, _ -> onOk() }
    no?.let { setNegativeButton(it) { _, _ -> onNo() } }
}.show()
