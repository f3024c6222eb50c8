/*
 * Fills a response map for the page with the given type and the manager's current time, read each
 * time the object is invoked.
 */
package com.app.hero.ui.page.live.utils

internal class SyncGameTimeMessage(
    private val type: Int,
    private val impl: AIQAManagerImpl
) : (MutableMap<String, Any?>) -> Unit {
    fun fill(map: MutableMap<String, Any?>) {
        map["method"] = "infoAppSyncGameTimeResponse"
        map["type"] = type
        map["time"] = impl.getCurrentTime()
    }

    override fun invoke(map: MutableMap<String, Any?>) = fill(map)
}
