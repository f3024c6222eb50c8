/*
 * Pairs a reward id with its optional title and an optional observable load state for the user.
 */
package com.app.hero.ui.page.live

import kotlinx.coroutines.flow.StateFlow
import resource.Resource

data class RoomRewardState(
        val rewardId: String,
        val rewardUser: StateFlow<Resource<Any?>?>? = null,
        val rewardTitle: String? = null
)
