package diagnostics

import java.util.concurrent.Executors
import logging.Logger
import logging.logMessage

// Posts log lines to a logger off the caller's thread (keeps bridge/binder threads from blocking on logging).
object LogHub {
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "LogHub").apply { isDaemon = true } }

    fun post(logger: Logger, msg: () -> String) {
        executor.execute { logger.logMessage(msg) }
    }
}
