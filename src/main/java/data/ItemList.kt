package data

/** The room's settings menu items, changed in place by IxmeRixFilter. */
class ItemList(@JvmField var configItems: ArrayList<ConfigItem>? = ArrayList())
