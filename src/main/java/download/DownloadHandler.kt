package download

// Told the bytes written so far and the total (-1 when the server sends no length).
fun interface DownloadHandler {
    fun onProgress(downloaded: Long, total: Long)
}
