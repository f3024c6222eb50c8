package com.app.hero.ui.page.live

import com.app.hero.model.RoomProfile

interface RoomState {
    val roomInfo: RoomProfile?
    val seatCount: Int
    val micCount: Int
}
