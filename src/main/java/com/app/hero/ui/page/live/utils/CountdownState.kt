/*
 * The song being counted down to, its seconds and optional tips.
 */
package com.app.hero.ui.page.live.utils

import com.app.hero.model.LiveSong

data class CountdownState(val song: LiveSong, val seconds: Int = 0, val tips: String? = null)
