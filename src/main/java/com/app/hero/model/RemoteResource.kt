package com.app.hero.model

/** A resource fetched from url, cached under key; a higher version replaces the cached copy. */
data class RemoteResource(val url: String, val key: String = url, val version: Int = 0) : Resource
