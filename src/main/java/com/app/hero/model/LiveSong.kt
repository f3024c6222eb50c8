package com.app.hero.model

/** A song in the room's queue or on stage. */
interface LiveSong {
    /** Queue id (iid). */
    val queueId: Long
    val songId: String
    val songName: String
    val mediaType: Int
    val userId: String
    val uid: Long
    val userName: String
    val userAvatar: String
    val isAudioRoomHabit: Boolean
    val liveAudioQuality: Int

    /** Sung live (not a recording). */
    fun isLive(): Boolean
    fun getRole(): SongRole
    fun isChorus(): Boolean

    // An AIQA song's (songType 8) data for its game page (AIQASong).
    val songType: Int
    val songTime: Float
    val otherData: String?
    val liveId: Long
}
