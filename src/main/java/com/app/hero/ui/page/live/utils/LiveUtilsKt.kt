/*
 * Small extensions that turn a LiveSong into a LiveUser and read flags of a queue user.
 */
package com.app.hero.ui.page.live.utils

import account.AccountManager
import com.app.hero.model.LiveSong
import com.app.hero.model.LiveUser
import com.welrafen.okelive.QueueUser

private fun LiveSong.toUser(): LiveUser {
    return SimpleLiveUser(
        userId = uid,
        userName = userName,
        userAvatar = userAvatar,
        isAudioRoomHabit = isAudioRoomHabit,
        liveAudioQuality = liveAudioQuality,
    )
}

/**
 * Returns 1 when haveCar is set and -1 otherwise, never 0.
 */
fun QueueUser.vehicle(): Byte = if (haveCar) 1.toByte() else (-1).toByte()

fun QueueUser.isSelf(): Boolean {
    return AccountManager.isSelf(userId)
}

/**
 * Internal entry to the private conversion, which copies the uid, name, avatar and two audio
 * fields.
 */
internal fun LiveSong.toLiveUser(): LiveUser {
    return toUser()
}
