package com.app.hero.ui.page.live.utils

object VolumeUtils {
    /** An alpha this low leaves the room background's sound silent. */
    fun isSilent(alpha: Float): Boolean = alpha <= 0.01f
}
