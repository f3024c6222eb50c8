package entity

/** A song of the room for the song lists; songItem holds the full item for queued room songs. */
class SongEntity {
    var queueId: Long = 0
        private set
    var songId: String? = null
        private set
    var songName: String? = null
        private set
    var mediaType: Int = 0
        private set
    var userId: String? = null
        private set
    var songItem: SongItem? = null

    fun setQueueId(value: Long) { queueId = value }
    fun setSongId(value: String?) { songId = value }
    fun setSongName(value: String?) { songName = value }
    fun setMediaType(value: Int) { mediaType = value }
    fun setUserId(value: String?) { userId = value }
}
