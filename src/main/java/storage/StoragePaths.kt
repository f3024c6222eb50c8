package storage

import android.content.Context
import java.io.File

// App files live under the app's files directory; init is called once with the application context.
object StoragePaths {
    private lateinit var root: File

    fun init(context: Context) {
        root = context.applicationContext.filesDir
    }

    fun pathOf(vararg names: String): String = names.fold(root) { dir, name -> File(dir, name) }.path

    fun exists(path: String): Boolean = File(path).exists()

    fun delete(path: String): Boolean = File(path).deleteRecursively()
}
