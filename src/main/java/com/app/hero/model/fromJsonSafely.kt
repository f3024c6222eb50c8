package com.app.hero.model

import com.google.gson.reflect.TypeToken

/** Parses this JSON text as T; a parse error becomes a failure instead of a throw. */
inline fun <reified T> String.fromJsonSafely(): Result<T> =
    runCatching { GsonHolder.gson().fromJson<T>(this, object : TypeToken<T>() {}.type) }
