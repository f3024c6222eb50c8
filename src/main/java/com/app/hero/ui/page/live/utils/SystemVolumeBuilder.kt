/*
 * Reports the system volume, after conversion by JsCallCodec.volume, in an
 * infoAppSystemVolumeResponse message.
 */
package com.app.hero.ui.page.live.utils

internal class SystemVolumeBuilder(private val impl: AIQAManagerImpl) : (MutableMap<String, Any>) -> Unit { override fun invoke(message: MutableMap<String, Any>) { message["method"] = "infoAppSystemVolumeResponse"; message["volume"] = JsCallCodec.volume(impl.getSystemVolume()) } }
