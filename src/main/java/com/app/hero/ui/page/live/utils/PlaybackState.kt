/*
 * Reports whether a player is playing or ready, and its item.
 */
package com.app.hero.ui.page.live.utils

interface PlaybackState {

    fun isPlaying(): Boolean

    fun isReady(): Boolean

    fun getMediaItem(): LiveMediaItem?

}
