/*
 * One download: its source url, file name, folder and optional progress handler.
 */
package download

class DownloadTask(
    val url: String,
    val saveName: String,
    val savePath: String,
    val handler: DownloadHandler?,
)
