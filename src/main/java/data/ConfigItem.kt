package data

/** An item of the room's settings menu: its key, title and command. */
data class ConfigItem(val key: String, val title: String = "", val cmd: String = "")
