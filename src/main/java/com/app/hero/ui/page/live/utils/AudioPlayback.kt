/*
 * Contract for playing an audio file by path, pausing it, and muting the speaker.
 */
package com.app.hero.ui.page.live.utils

interface AudioPlayback {
    fun play(path: String)
    fun isPlaying(): Boolean
    fun setPaused(paused: Boolean)

    /**
     * @param mute true确保扬声器是静音的，false确保扬声器不静音
     */
    fun setMuted(mute: Boolean)
}
