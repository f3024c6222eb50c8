package config

/** The keys of the room's config (settings menu) items, by name. */
object ConfigKeys {
    private val keys = mapOf(
        "LIVE_HOUSE_SET" to "liveHouseSet",
        "LIVE_HOUSE_REPORT" to "liveHouseReport",
    )

    @JvmStatic
    fun getString(name: String): String = keys.getValue(name)
}
