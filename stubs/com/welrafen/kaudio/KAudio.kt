/*
 * Stand-in for the KAudio audio engine library, which can't be had: the headset state comes from
 * the system's audio devices (wired or Bluetooth headset/headphones) and its changes are told to
 * the listeners; the mix volumes are kept.
 */
package com.welrafen.kaudio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

object KAudio {
    fun interface HeadSetStateListener {
        fun onHeadSetStateChanged(isOn: Boolean)
    }

    private val listeners = CopyOnWriteArrayList<HeadSetStateListener>()
    private var audioManager: AudioManager? = null
    @Volatile private var headSetOn = false

    var mainVolume = 1f
        private set
    var effectVolume = 1f
        private set
    var voiceVolume = 1f
        private set

    private val HEADSETS = setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_USB_HEADSET,
    )

    @Synchronized
    fun init(context: Context) {
        if (audioManager != null) return
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager = manager
        manager.registerAudioDeviceCallback(object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = update()
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = update()
        }, Handler(Looper.getMainLooper()))
        update()
    }

    private fun update() {
        val on = audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.any { it.type in HEADSETS } == true
        if (on == headSetOn) return
        headSetOn = on
        listeners.forEach { it.onHeadSetStateChanged(on) }
    }

    fun isHeadSetOn(): Boolean = headSetOn

    fun addHeadSetStateListener(listener: HeadSetStateListener) {
        listeners += listener
    }

    fun removeHeadSetStateListener(listener: HeadSetStateListener) {
        listeners -= listener
    }

    fun setVolumes(main: Float, effect: Float, voice: Float) {
        mainVolume = main
        effectVolume = effect
        voiceVolume = voice
    }
}
