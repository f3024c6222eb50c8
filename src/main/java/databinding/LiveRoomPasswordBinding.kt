/*
 * Inflates the password prompt layout and finds its password field.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import android.widget.EditText
import com.app.hero.ui.R

/** View binding of live_room_password, the room password prompt. */
class LiveRoomPasswordBinding private constructor(val root: View) {
    /**
     * requireViewById throws when the id is absent, so a layout mismatch fails at inflation.
     */
    val passwordInput: EditText = ViewCompat.requireViewById(root, R.id.password_input)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            LiveRoomPasswordBinding(inflater.inflate(R.layout.live_room_password, null, false))
    }
}
