package x5

import android.app.Activity
import android.widget.Toast
import com.app.hero.ui.R

/** The tip shown when a headset is plugged in: once per app run. */
class HeadsetTipHelper private constructor() {
    @Volatile
    private var shown = false

    fun isEnabled(): Boolean = !shown

    fun showTip(activity: Activity) {
        shown = true
        Toast.makeText(activity, R.string.headset_tip, Toast.LENGTH_LONG).show()
    }

    companion object {
        private val helper = HeadsetTipHelper()

        fun instance() = helper
    }
}
