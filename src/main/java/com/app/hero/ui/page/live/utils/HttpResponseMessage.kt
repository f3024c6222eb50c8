/*
 * Fills a message map describing an HTTP response: the method name, the request URL and the parsed
 * JSON body.
 */
package com.app.hero.ui.page.live.utils

import com.app.hero.model.fromJsonSafely
import com.google.gson.JsonElement

internal class HttpResponseMessage(
    private val url: String,
    private val json: String
) : Function1<MutableMap<String, Any?>, Unit> {
    override fun invoke(message: MutableMap<String, Any?>) {
        message["method"] = "infoAppHttpResponse"
        message["url"] = url
        // If parsing fails, data is set to null.
        message["data"] = json.fromJsonSafely<JsonElement>().getOrNull()
    }
}
