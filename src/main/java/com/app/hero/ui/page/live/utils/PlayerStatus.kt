package com.app.hero.ui.page.live.utils

/** State of the room's audio player. */
enum class PlayerStatus { Idle, Playing, Paused }
