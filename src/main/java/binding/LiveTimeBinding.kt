package binding

import android.view.View
import androidx.core.view.ViewCompat
import android.widget.TextView
import com.app.hero.ui.R

/** View binding of live_time, the sing panel's remaining-time label. */
class LiveTimeBinding private constructor(val root: View) {
    val timeText: TextView = ViewCompat.requireViewById(root, R.id.time_text)

    companion object {
        fun bind(view: View) = LiveTimeBinding(view)
    }
}
