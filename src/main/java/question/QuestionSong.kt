package question

/** A song of the AI Q&A game's song list. */
data class QuestionSong(
    val songId: String,
    val songName: String? = null,
    val singer: String? = null,
    val icon: String? = null,
    val questionWebZipUrl: String? = null,
    val questionVersion: String? = null,
    val mp3PathOrUrl: String? = null,
    val lyricsVersion: String? = null,
    val albumImgUrl: String? = null,
    val lyricsAddress: String? = null,
    val company: String? = null,
    val hasSingUrl: Boolean = false,
)
