package u3

import androidx.annotation.StringRes

/** A confirm dialog: the text is message, or else the content string; the right button confirms. */
class ConfirmDialogData(
    @StringRes val title: Int,
    @StringRes val leftBtn: Int,
    @StringRes val rightBtn: Int,
    @StringRes val content: Int = 0,
    val message: String? = null,
    val onConfirm: () -> Unit,
)
