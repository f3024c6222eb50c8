package com.welrafen.okelive

import android.content.Context
import com.welrafen.kaudio.KAudio

/** The app's live SDK instance: loads the SDK's native library and starts its audio engine. */
class OkeLive(context: Context) : OkeLiveSdk() {
    init {
        OkeLiveNative.load()
        KAudio.init(context)
    }
}
