/*
 * Singleton that only sets the method key to infoAppStopSpeech.
 */
package com.app.hero.ui.page.live.utils

internal object StopSpeechBuilder : (MutableMap<String, Any>) -> Unit { override fun invoke(message: MutableMap<String, Any>) { message["method"] = "infoAppStopSpeech" } }
