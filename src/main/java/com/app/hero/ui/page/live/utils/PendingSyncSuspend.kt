package com.app.hero.ui.page.live.utils

import com.app.hero.ui.page.live.utils.AIQAManagerImpl.LiveEvent as UserEvent
import java.util.PriorityQueue

internal class PendingSyncSuspend(
    private val impl: AIQAManagerImpl,
    private val pending: PriorityQueue<UserEvent.Timed>,
) {
    suspend operator fun invoke() {
        // The value read here is the controller's current queue size, and it is passed to the sync
        // as queueSize.
        val currentTime = with(impl) { getLiveRoomController().getCurrentQueueSize() }
        PendingQueueSync.syncPending(pending, impl, queueSize = currentTime)
    }
}
