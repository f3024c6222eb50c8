package logging

import android.util.Log

// Writes to the Android log under one tag; the companion is the app's default logger.
open class Logger(val tag: String) {

    fun isLoggable(level: Int): Boolean = Log.isLoggable(tag, level)

    fun info(msg: String) {
        Log.i(tag, msg)
    }

    fun warn(t: Throwable?, msg: String) {
        Log.w(tag, msg, t)
    }

    fun error(t: Throwable?, msg: String) {
        Log.e(tag, msg, t)
    }

    companion object : Logger("Hero")
}
