/*
 * The result of a repository download: the saved file, or the error.
 */
package download

import java.io.File

sealed interface DownloadOutcome {
    class Success(val file: File) : DownloadOutcome

    class Failure(val error: Throwable) : DownloadOutcome
}
