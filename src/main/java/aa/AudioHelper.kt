package aa

import audio.SystemVolume
import env.AppEnv

/** The device's audio as the app reads it. */
object AudioHelper {
    /** The media volume as 0..1. */
    fun getSystemVolume(): Float = SystemVolume(AppEnv.context).getSystemVolume()
}
