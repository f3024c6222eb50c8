package com.app.hero.ui.page.live.utils

import com.app.hero.model.ChallengeType
import com.app.hero.ui.page.live.RoomState

/** A song's challenge: what it counts, the target (seatCount) and the least shown (micCount). */
data class SongChallenge(
    override val roomInfo: ChallengeType = ChallengeType.Time,
    override val seatCount: Int = 0,
    override val micCount: Int = 0,
) : RoomState
