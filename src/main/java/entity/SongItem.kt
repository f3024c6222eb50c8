/*
 * Holds one queued song's fields. The constructor parameters seed songId, songName and
 * volumeLevel; the other fields start at defaults and are filled through setters or direct writes.
 * Fields with private setters change only through the setX methods below, and the two enums give
 * the numeric codes stored in singType and trackType.
 */
package entity

/** A song of the room's queue as the song lists show it. */
class SongItem(
    songId: String? = null,
    var singmode: Int = 0,
    var SongMD5: String = "",
    var singAliasName: String? = null,
    var singPic: String? = null,
    songName: String? = null,
    var callName: String? = null,
    var callPic: String? = null,
    var callId: Long = 0,
    var callModeFlag: Int = 0,
    songVolumeLevel: Int = 0,
    var recommand: String = "",
) {
    var songId: String? = songId
        private set
    var songName: String? = songName
        private set
    /**
     * Seeded from the constructor's songVolumeLevel parameter; the field itself is freely
     * writable.
     */
    var volumeLevel: Int = songVolumeLevel
    var userName: String? = null
        private set
    var userAvatar: String? = null
        private set
    var mediaType: Int = 0
        private set
    var lyricUrl: String? = null
        private set
    var mp3Url: String? = null
        private set
    var singRole: Int = 0
        private set
    var userId: String? = null
        private set
    var queueId: Long = 0
        private set
    var singer: String? = null
    var cover: String? = null
    var duration: Int = 0
    var chorus: Boolean = false
    /**
     * Holds the enum's value, so a new song starts at 0, the Normal code.
     */
    var singType: Int = QueueSingType.QueueSingType_Normal.value
    var score: Double = 0.0
    var rank: Int = 0
    var accompanyUrl: String? = null
    var originalUrl: String? = null
    var midiUrl: String? = null
    /**
     * Defaults to 2, the Stereo code of TrackType.
     */
    var trackType: Int = TrackType.SONGITEM_TRACK_TYPE_Stereo.value
    var startTime: Int = 0
    var endTime: Int = 0
    var videoUrl: String? = null
    var extraInfo: String? = null
    var lyricType: Int = 0
    var difficulty: Int = 0
    var keyShift: Int = 0
    /**
     * Starts at 1f, unlike the other numeric fields, which start at zero.
     */
    var speed: Float = 1f
    var recordId: String? = null

    fun setSongId(value: String?) { songId = value }
    fun setSongName(value: String?) { songName = value }
    /**
     * Writes the public singmode property, which is already writable directly, so this is one of
     * two ways to change it.
     */
    fun setSingMode(value: Int) { singmode = value }
    fun setUserName(value: String?) { userName = value }
    fun setUserAvatar(value: String?) { userAvatar = value }
    fun setMediaType(value: Int) { mediaType = value }
    fun setLyricUrl(value: String?) { lyricUrl = value }
    fun setMp3Url(value: String?) { mp3Url = value }
    fun setSingRole(value: Int) { singRole = value }
    fun setUserId(value: String?) { userId = value }
    fun setQueueId(value: Long) { queueId = value }

    /** How the song was queued. */
    enum class QueueSingType(val value: Int) { QueueSingType_Normal(0), QueueSingType_Chorus(1), QueueSingType_AIQA(8) }

    /** Which audio tracks the song file holds. */
    enum class TrackType(val value: Int) { SONGITEM_TRACK_TYPE_Mono(1), SONGITEM_TRACK_TYPE_Stereo(2) }
}
