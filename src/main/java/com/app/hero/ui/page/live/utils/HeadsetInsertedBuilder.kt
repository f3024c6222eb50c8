/*
 * Reports headset insertion as a boolean result in an infoAppHeadsetInsertedResponse message.
 */
package com.app.hero.ui.page.live.utils

internal class HeadsetInsertedBuilder(private val inserted: Boolean) : (MutableMap<String, Any>) -> Unit { override fun invoke(message: MutableMap<String, Any>) { message["method"] = "infoAppHeadsetInsertedResponse"; message["result"] = inserted } }
