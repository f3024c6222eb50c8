package tracker

/** Tracker settings: mode 1 makes the countdown tick; set by the system property "hero.tracker.mode". */
object TrackerConfig {
    fun mode(): Int = System.getProperty("hero.tracker.mode")?.toIntOrNull() ?: 0
}
