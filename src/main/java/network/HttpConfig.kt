/*
 * Builds the User-Agent from the app version and the Android release.
 */
package network

import android.os.Build
import appinfo.AppInfo

object HttpConfig {
    fun userAgent(): String = "HeroLive/${AppInfo.versionName()} (Android ${Build.VERSION.RELEASE})"
}
