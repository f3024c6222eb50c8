/*
 * Picks the text shown for an error. An API error with a message shows the server's own text, an
 * I/O failure shows the network string, and anything else shows its message or the unknown-error
 * string.
 */
package util

import android.content.res.Resources
import com.app.hero.ui.R
import network.ApiException
import java.io.IOException

/** The text an error shows to the user. */
object ErrorMessages {
    fun format(error: Throwable, resources: Resources): String = when {
        error is ApiException && !error.message.isNullOrEmpty() -> error.message!!
        error is IOException -> resources.getString(R.string.network_error)
        else -> error.message ?: resources.getString(R.string.unknown_error)
    }
}
