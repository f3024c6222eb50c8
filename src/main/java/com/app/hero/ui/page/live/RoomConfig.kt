package com.app.hero.ui.page.live

import data.ItemList

/** The room's settings, among them the settings menu items (filtered by IxmeRixFilter). */
data class RoomConfig(val items: ItemList = ItemList())
