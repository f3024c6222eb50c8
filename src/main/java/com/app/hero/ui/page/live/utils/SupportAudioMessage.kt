/*
 * Singleton that writes the audio-support response into a message map, with data always true.
 */
package com.app.hero.ui.page.live.utils

internal object SupportAudioMessage : Function1<MutableMap<String, Any?>, Unit> {
    override fun invoke(message: MutableMap<String, Any?>) {
        message["method"] = "infoAppSupportAudioResponse"
        message["data"] = true
    }
}
