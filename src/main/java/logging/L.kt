package logging

import android.util.Log

// Short debug logger for UI code.
object L : Logger("L") {
    fun d(t: Throwable?, msg: String) {
        Log.d(tag, msg, t)
    }
}
