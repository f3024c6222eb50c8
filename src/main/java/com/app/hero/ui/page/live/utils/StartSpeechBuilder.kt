/*
 * Singleton that only sets the method key to infoAppStartSpeech.
 */
package com.app.hero.ui.page.live.utils

internal object StartSpeechBuilder : (MutableMap<String, Any>) -> Unit {
    override fun invoke(message: MutableMap<String, Any>) {
        message["method"] = "infoAppStartSpeech"
    }
}
