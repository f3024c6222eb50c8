package binding

import android.view.View
import androidx.core.view.ViewCompat
import android.widget.Button
import com.app.hero.ui.R

/** View binding of the sing panel's control buttons (live_sing's controls row). */
class LiveControlsBinding private constructor(val root: View) {
    val button1: Button = ViewCompat.requireViewById(root, R.id.button1)
    val button2: Button = ViewCompat.requireViewById(root, R.id.button2)
    val button3: Button = ViewCompat.requireViewById(root, R.id.button3)

    companion object {
        fun bind(view: View) = LiveControlsBinding(view)
    }
}
