package com.welrafen.okelive

/** State of the app's own player told to the SDK; nativeValue is what the native side takes. */
enum class ExternalPlayerState(val nativeValue: Int) { None(0), Play(1), Pause(2), Stop(3) }
