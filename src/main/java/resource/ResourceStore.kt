package resource

import storage.FileNames
import storage.StoragePaths
import java.io.File

/** Where downloaded resources live: the folder DownloadRepository saves remote resources in. */
object ResourceStore {
    private fun root() = StoragePaths.pathOf("rResource")

    fun dirOf(folder: String): String = root() + folder

    /** The file a resource downloaded from url is saved as. */
    fun localPathOf(url: String): String = File(root(), FileNames.fromUrl(url)).path

    /** The folder a zipped resource from url is unpacked into: its file name without the extension. */
    fun unzipPathOf(url: String): String = localPathOf(url).substringBeforeLast('.')
}
