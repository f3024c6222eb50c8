package entity

// One cached download: sizes in bytes, path of the saved file, status 0 = complete.
data class DownloadRecord(
    val key: String,
    val totalSize: Long,
    val downloadedSize: Long,
    val path: String,
    val status: Int,
    val version: Int,
)
