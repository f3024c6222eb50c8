package com.app.hero.model

/** A file the app loads (gift, effect, animation). */
interface Resource
