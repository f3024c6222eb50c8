package logging

import android.util.Log

// Builds the message only when info logging is on.
inline fun Logger.logMessage(msg: () -> String) {
    if (isLoggable(Log.INFO)) info(msg())
}
