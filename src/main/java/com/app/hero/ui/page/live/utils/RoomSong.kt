/*
 * Holds one entry of the room's song queue; every field has a default, so the class builds with no
 * arguments, and the LiveSong members are read from these fields.
 */
package com.app.hero.ui.page.live.utils

import com.app.hero.model.LiveSong
import com.app.hero.model.SongRole
import entity.SongItem

/** A song of the room's queue as the API sends it. */
data class RoomSong(
    override val queueId: Long = 0,
    override val songId: String = "",
    override val songName: String = "",
    override val mediaType: Int = 0,
    override val userId: String = "",
    override val userName: String = "",
    override val userAvatar: String = "",
    override val isAudioRoomHabit: Boolean = false,
    override val liveAudioQuality: Int = 0,
    override val songType: Int = 0,
    override val songTime: Float = 0f,
    override val otherData: String? = null,
    override val liveId: Long = 0,
    val live: Boolean = false,
    val singRole: SongRole = SongRole.Singer,
    val singMode: Int = 0,
    val queueSingType: SongItem.QueueSingType = SongItem.QueueSingType.QueueSingType_Normal,
    val volumeLevel: Int = 0,
    val singer: String? = null,
    val cover: String? = null,
    val duration: Int? = null,
    val chorus: Boolean? = null,
    val lyricUrl: String? = null,
    val mp3Url: String? = null,
    val accompanyUrl: String? = null,
    val originalUrl: String? = null,
    val midiUrl: String? = null,
    val videoUrl: String? = null,
    val trackType: Int? = null,
    val startTime: Int? = null,
    val endTime: Int? = null,
    val score: Double = 0.0,
    val rank: Int? = null,
    val extraInfo: String? = null,
    val lyricType: Int = 0,
    val difficulty: Int = 0,
    val keyShift: Int = 0,
    val speed: Float = 1f,
    val recordId: String? = null,
    /** The song's challenge, if it has one. */
    val challenge: SongChallenge? = null,
    /** Link-mic: the most users on mic, and whether it is open. */
    val lmMaxCount: Byte = 0,
    val lmOn: Boolean = false,
) : LiveSong {
    // userId is kept as a string and parsed here: "42" gives 42, while "u42" or a number past
    // Long's range makes toLongOrNull return null, so uid becomes -1.
    override val uid: Long get() = userId.toLongOrNull() ?: -1L

    override fun isLive() = live

    // The role is singRole as given, Singer when the field was not set.
    override fun getRole() = singRole

    // chorus may be null; only an explicit true counts, so null and false both give false.
    override fun isChorus() = chorus == true
}
