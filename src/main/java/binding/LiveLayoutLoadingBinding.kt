/*
 * Inflates the loading layout without attaching it to a parent, then finds its loading text view.
 * It throws if that id is absent.
 */
package binding

import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import android.widget.TextView
import com.app.hero.ui.R

/** View binding of live_layout_loading. */
class LiveLayoutLoadingBinding private constructor(val root: View) {
    val loadingText: TextView = ViewCompat.requireViewById(root, R.id.loading_text)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            LiveLayoutLoadingBinding(inflater.inflate(R.layout.live_layout_loading, null, false))
    }
}
