/*
 * Downloads remote resources and records each finished file in downloadDao, keyed by the resource
 * key, so a later load can reuse it. The public loaders hand a RemoteResource to downloadResource,
 * which checks the stored record first and only calls executeDownload when the version differs or
 * the stored file is gone. After a download it saves a new record and reports New, Update or Old
 * with a file path, or Error. downloadDao is lateinit and must be assigned before any load, or the
 * first lookup throws.
 */
package app.misc.model

import com.app.hero.model.RemoteResource
import com.app.hero.model.Resource
import com.app.hero.repository.BaseRepository
import dao.DownloadDao
import download.DownloadHandler
import download.DownloadOutcome
import download.DownloadTask
import entity.DownloadRecord
import storage.FileNames
import storage.StoragePaths
import java.io.File

open class DownloadRepository : BaseRepository() {
    lateinit var downloadDao: DownloadDao

    /**
     * Used as a default argument, so it runs before the loader body; a non-remote resource with
     * default names throws this exception before loadResource's require is reached.
     */
    private fun Resource.resolveFileName(): String {
        if (this !is RemoteResource) {
            throw IllegalArgumentException("Unsupported resource type: ${javaClass}")
        }
        return FileNames.fromUrl(url)
    }

    private fun Resource.resolveSavePath(): String {
        if (this !is RemoteResource) {
            throw IllegalArgumentException("Unsupported resource type: ${javaClass}")
        }
        // Every remote resource gets this same directory; only the file name differs.
        return StoragePaths.pathOf("rResource")
    }

    private suspend fun downloadResource(
        resource: RemoteResource,
        handler: DownloadHandler?,
        saveName: String,
        savePath: String,
    ): DownloadResult {
        return with(resource) {
            val dbRes = downloadDao.findByKey(key)
            // reuse the cached copy when its version matches and the file is still there
            if (dbRes != null && dbRes.version == version && StoragePaths.exists(dbRes.path)) {
                try {
                    // The copy into savePath/saveName happens only when that file is missing, but
                    // Old still reports the stored record's path, not the copy.
                    val file = File(savePath, saveName)
                    if (!file.exists()) {
                        File(dbRes.path).copyTo(file)
                    }
                    DownloadResult.Old(dbRes.path)
                } catch (e: Exception) {
                    DownloadResult.Error(e)
                }
            } else {
                // A stale or missing cached entry has its old file deleted before the new download
                // starts.
                dbRes?.path?.let { file ->
                    StoragePaths.delete(file)
                }
                when (val newRes = executeDownload(DownloadTask(url, saveName, savePath, handler))) {
                    is DownloadOutcome.Failure -> {
                        DownloadResult.Error(newRes.error)
                    }

                    is DownloadOutcome.Success -> synchronized(newRes) {
                        val size = newRes.file.length()
                        val file = newRes.file.canonicalPath
                        // The record is read again after the download, and its data-class equality
                        // decides the result: null gives New, a differing record gives Update and
                        // is saved, an equal one gives Old with no write.
                        val oldRes = downloadDao.findByKey(key)
                        // The file length fills both size fields; the canonical path is stored so
                        // later equality checks compare the same path form.
                        val newData = DownloadRecord(
                            key,
                            size,
                            size,
                            file,
                            0,
                            version
                        )
                        if (oldRes != newData) {
                            downloadDao.save(newData)
                            if (oldRes == null) {
                                DownloadResult.New(file)
                            } else {
                                DownloadResult.Update(file)
                            }
                        } else {
                            DownloadResult.Old(file)
                        }
                    }
                }
            }
        }
    }

    /**
     * 直接下载资源
     */
    suspend fun download(
        url: String, saveName: String, savePath: String, handler: DownloadHandler? = null
    ): DownloadOutcome {
        return executeDownload(DownloadTask(url, saveName, savePath, handler))
    }


    /**
     * 根据RemoteResource加载远程资源
     */
    suspend fun loadRemoteResource(
        resource: RemoteResource,
        handler: DownloadHandler? = null,
        saveName: String = resource.resolveFileName(),
        savePath: String = resource.resolveSavePath(),
    ): String? {
        // Error fails the cast, so any failure yields null instead of a path.
        return (downloadResource(resource, handler, saveName, savePath) as? DownloadResult.FileResult)?.file
    }


    /**
     * 根据Resource加载资源
     */
    suspend fun loadResource(
        resource: Resource,
        saveName: String = resource.resolveFileName(),
        savePath: String = resource.resolveSavePath(),
        handler: DownloadHandler? = null,
    ): DownloadResult {
        require(
            resource is RemoteResource,
        ) {
            "support RemoteResource only"
        }
        return downloadResource(resource, handler, saveName, savePath)
    }

    interface DownloadResult {
        data class New(override val file: String) : FileResult

        data class Update(override val file: String) : FileResult

        data class Old(override val file: String) : FileResult

        /**
         * The throwable is private, so callers can tell a failure happened but cannot read its
         * cause.
         */
        data class Error(private val error: Throwable) : DownloadResult

        interface FileResult : DownloadResult {
            val file: String
        }
    }

    companion object {

        /**
         * True for New, Update and Old, which all carry a file path.
         */
        val DownloadResult.isSuccess: Boolean get() = this is DownloadResult.FileResult

        fun StoragePaths.buildResourcePath(vararg name: String): String {
            return this.pathOf("resource", *name)
        }
    }
}
