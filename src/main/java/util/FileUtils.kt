package util

import java.io.File
import java.util.zip.ZipInputStream

/** Files under the app's cache folder (java.io.tmpdir is the app's cache dir on Android). */
object FileUtils {
    fun cacheDir(name: String): String = File(System.getProperty("java.io.tmpdir"), name).path

    fun cachePath(name: String, file: String): String = File(cacheDir(name), file).path

    fun deleteFile(file: File): Boolean = file.deleteRecursively()

    fun deletePath(path: String): Boolean = deleteFile(File(path))

    /** The first file named name under dir, searching top-down. */
    fun findFile(dir: File, name: String): File? = dir.walkTopDown().firstOrNull { it.isFile && it.name == name }

    /** Unzips zipPath into dir; false on any error or an entry that would leave dir. */
    fun unzip(zipPath: String, dir: String): Boolean = runCatching {
        val root = File(dir).canonicalFile
        ZipInputStream(File(zipPath).inputStream().buffered()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val target = File(root, entry.name).canonicalFile
                require(target.path.startsWith(root.path + File.separator)) { "bad zip entry ${entry.name}" }
                if (entry.isDirectory) target.mkdirs() else {
                    target.parentFile?.mkdirs()
                    target.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }.isSuccess
}
