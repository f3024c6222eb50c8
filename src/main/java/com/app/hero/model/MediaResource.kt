package com.app.hero.model

/** A gift, effect or animation file the room loads: a remote resource. */
typealias MediaResource = RemoteResource
