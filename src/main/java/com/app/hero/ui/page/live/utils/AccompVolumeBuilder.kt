/*
 * Fills a message map with the live room controller's current accompaniment volume; userChange is
 * always 0.
 */
package com.app.hero.ui.page.live.utils

internal class AccompVolumeBuilder(private val impl: AIQAManagerImpl) : (MutableMap<String, Any>) -> Unit { override fun invoke(message: MutableMap<String, Any>) { message["method"] = "infoAppGetAccompVolumeResponse"; message["volume"] = impl.getLiveRoomController().getAccompVolume(); message["userChange"] = 0 } }
