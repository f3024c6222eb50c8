package com.app.hero.model

/** The current user's part in a song. */
enum class SongRole { Audience, Singer, Chorus, Compere;
    val value: Int get() = ordinal
}
