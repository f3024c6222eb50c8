package env

import android.content.Context
import android.content.pm.PackageManager

/** The running app: its context (set once by init with the application context) and channel. */
object AppEnv {
    lateinit var context: Context
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /** The distribution channel: the manifest's meta-data "channel", "" when absent. */
    val channel: String
        get() = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("channel").orEmpty()
}
