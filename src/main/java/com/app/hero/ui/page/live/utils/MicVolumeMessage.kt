/*
 * Writes the method name and the volume from the manager's resources into a message map.
 */
package com.app.hero.ui.page.live.utils

internal class MicVolumeMessage(
    private val impl: AIQAManagerImpl
) : Function1<MutableMap<String, Any?>, Unit> {
    override fun invoke(message: MutableMap<String, Any?>) {
        message["method"] = "infoAppMicVolumeResponse"
        message["volume"] = impl.resources.getVolume()
    }
}
