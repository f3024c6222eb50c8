/*
 * Suspending setters and getters for music, effect and voice volume; only getMainVolume does not
 * suspend.
 */
package com.app.hero.ui.page.live.utils

interface VolumeControl {

    /** 设置配乐音量 */
    suspend fun setMainVolume(volume: Float)

    /** 设置音效 */
    suspend fun setEffectVolume(volume: Float)

    /** 设置人声音量 */
    suspend fun setVoiceVolume(volume: Float)

    /** 获取配乐音量 */
    fun getMainVolume(): Float

    /** 获取音效 */
    suspend fun getEffectVolume(): Float

    /** 获取人声音量 */
    suspend fun getVoiceVolume(): Float
}
