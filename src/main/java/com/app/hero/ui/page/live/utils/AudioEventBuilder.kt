/*
 * Wraps the given data map in an infoAppAudioEvent message under the data key.
 */
package com.app.hero.ui.page.live.utils

internal class AudioEventBuilder(private val data: Map<String, Any>) : (MutableMap<String, Any>) -> Unit { override fun invoke(message: MutableMap<String, Any>) { message["method"] = "infoAppAudioEvent"; message["data"] = data } }
