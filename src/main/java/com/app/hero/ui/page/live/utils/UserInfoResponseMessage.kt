/*
 * Writes the user-info response method name into a message map, with data decoded from the JSON
 * string by JsCallCodec.
 */
package com.app.hero.ui.page.live.utils

internal class UserInfoResponseMessage(
    private val json: String
) : Function1<MutableMap<String, Any?>, Unit> {
    override fun invoke(message: MutableMap<String, Any?>) {
        message["method"] = "infoAppUserInfoResponse"
        message["data"] = JsCallCodec.decode(json)
    }
}
