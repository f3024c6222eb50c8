package com.welrafen.mp3code

/** Which channels of a backing track are played. */
enum class ChannelStrategy { Default, Left, Right, Mix }

/** The value the native side takes. */
val ChannelStrategy.nativeValue: Int get() = ordinal
