/*
 * Shows the given text briefly as a toast, using the context held by AppEnv.
 */
package aa

import android.widget.Toast
import env.AppEnv

object MessageToaster {
    fun show(text: String) {
        Toast.makeText(AppEnv.context, text, Toast.LENGTH_SHORT).show()
    }
}
