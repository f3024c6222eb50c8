/*
 * Keeps the music, effect and voice volumes in the state object of a lazily created player. The
 * setters only write that state. The player sees the changes only when applyVolume passes the
 * state to apply.
 */
package com.app.hero.ui.page.live.utils

import audio.createPlayer

internal class VolumeController: VolumeControl {
    /**
     * The player is created on first use by any member, and its state is read once after that.
     */
    private val player by lazy { createPlayer() }
    private val playerState by lazy { player.state }

    override suspend fun setVoiceVolume(volume: Float) {
        playerState.voiceVolume = volume
    }

    suspend fun applyVolume(){
        player.apply(playerState)
    }

    override suspend fun setMainVolume(volume: Float) {
         playerState.mainVolume = volume
    }

    override suspend fun setEffectVolume(volume: Float) {
        playerState.effectVolume = volume
    }

    override fun getMainVolume(): Float {
        return playerState.mainVolume
    }

    override suspend fun getVoiceVolume(): Float {
        return playerState.voiceVolume
    }
    override suspend fun getEffectVolume(): Float {
        return playerState.effectVolume
    }
}
