package y3

import logging.Logger

/** Records the app's usage events in the log under their own tag. */
class LogManager : Logger("Events") {
    fun logEvent(event: LogEvents.Events, params: MutableMap<String, Any?>.() -> Unit = {}) {
        info("${event.key} ${mutableMapOf<String, Any?>().apply(params)}")
    }
}
