package w8

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import u3.ConfirmDialogData

object DialogFactory {
    /** Builds the confirm dialog and shows it; the left button only closes it. */
    fun create(context: Context, data: ConfirmDialogData): Dialog =
        AlertDialog.Builder(context)
            .setTitle(data.title)
            .setMessage(data.message ?: context.getString(data.content))
            .setNegativeButton(data.leftBtn, null)
            .setPositiveButton(data.rightBtn) { _, _ -> data.onConfirm() }
            .show()
}
