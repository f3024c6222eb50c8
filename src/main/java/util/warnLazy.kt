package util

import android.util.Log
import logging.Logger

// Builds the message only when warn logging is on.
inline fun Logger.warnLazy(msg: () -> String) {
    if (isLoggable(Log.WARN)) warn(null, msg())
}
