package wn

import logging.Logger

// Reports caught, non-fatal errors; kept in the log under their own tag.
object CrashReporter : Logger("CrashReporter") {
    fun report(t: Throwable) {
        error(t, "non-fatal: ${t.javaClass.name}")
    }
}
