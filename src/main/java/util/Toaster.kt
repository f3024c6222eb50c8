/*
 * Shows a string resource as a short toast from any context; the extension is in scope once
 * imported from Toaster.
 */
package util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object Toaster {
    fun Context.show(@StringRes resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }
}
