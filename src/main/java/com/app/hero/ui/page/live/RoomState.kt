/*
 * Declares the room data, seat count and mic count a room must expose.
 */
package com.app.hero.ui.page.live

import com.app.hero.model.ChallengeType

interface RoomState {
    val roomInfo: ChallengeType
    val seatCount: Int
    val micCount: Int
}
