package uikit

import android.content.Context
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog

/** Builds (without showing) a dialog in the given theme. */
fun buildAlertDialog(context: Context, @StyleRes theme: Int, block: AlertDialog.Builder.() -> Unit): AlertDialog =
    AlertDialog.Builder(context, theme).apply(block).create()
