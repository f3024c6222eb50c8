/*
 * Builds the add-song reply: the item's AddSongCallback payload is encoded by JsCallCodec and
 * stored under data.
 */
package com.app.hero.ui.page.live.utils

internal class AddSongResponseBuilder(
    private val impl: AIQAManagerImpl,
    private val item: AddSongRequest.SongItem,
) : (MutableMap<String, Any>) -> Unit {
    override fun invoke(message: MutableMap<String, Any>) {
        val jsonResponse = impl.AddSongCallback(item).toPayload()
        message["method"] = "infoAppAddSongResponse"
        message["data"] = JsCallCodec.encode(jsonResponse)
    }
}
