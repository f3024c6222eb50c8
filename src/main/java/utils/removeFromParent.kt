/*
 * Detaches a view from its parent ViewGroup; a view without one is left as is.
 */
package utils

import android.view.View
import android.view.ViewGroup

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}
