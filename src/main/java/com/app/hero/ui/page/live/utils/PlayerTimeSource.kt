/*
 * Supplies the current time or null and controls, and observes lifecycle events.
 */
package com.app.hero.ui.page.live.utils

interface PlayerTimeSource : androidx.lifecycle.LifecycleEventObserver {

    fun getCurrentTime(): Float?

    fun getControls(): PlayerMarker

}
