package appinfo

/** The app's version as the package manifest (jar) states it. */
object AppInfo {
    fun versionName(): String = AppInfo::class.java.`package`?.implementationVersion ?: "dev"
}
