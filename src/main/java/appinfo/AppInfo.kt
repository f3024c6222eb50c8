package appinfo

import env.AppEnv

/** The running app's version name (its manifest's versionName). */
object AppInfo {
    fun versionName(): String = AppEnv.context.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName.orEmpty() }
}
