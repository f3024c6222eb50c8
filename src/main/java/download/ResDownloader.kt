/*
 * Turns the repository's download outcome into a simpler result: Completed with the saved path, or
 * Failed once the error is logged.
 */
package download

import com.app.hero.repository.BaseRepository
import java.io.File
import logging.AppLog

/** Downloads a resource file into a folder through the repository's HTTP download. */
class ResDownloader(private val repository: BaseRepository) {
    sealed interface DownloadResult {
        class Completed(val filePath: String) : DownloadResult
        object Failed : DownloadResult
    }

    /**
     * Splits file into its name and parent folder for the task, with no progress handler attached.
     */
    suspend fun download(url: String, file: File): DownloadResult =
        when (val outcome = repository.executeDownload(DownloadTask(url, file.name, file.parent, null))) {
            is DownloadOutcome.Success -> DownloadResult.Completed(outcome.file.path)
            is DownloadOutcome.Failure -> DownloadResult.Failed.also { AppLog.warn(outcome.error, "download $url") }
        }
}
