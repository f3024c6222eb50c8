/*
 * Hands the pending timed-event queue to PendingQueueSync with the controller's current queue
 * size, read anew on each invoke.
 */
package com.app.hero.ui.page.live.utils

import com.app.hero.ui.page.live.utils.AIQAManagerImpl.LiveEvent as UserEvent
import java.util.PriorityQueue

internal class PendingSyncSuspend(
    private val impl: AIQAManagerImpl,
    private val pending: PriorityQueue<UserEvent.Timed>,
) {
    suspend operator fun invoke() {
        PendingQueueSync.syncPending(pending, impl, queueSize = impl.getLiveRoomController().getCurrentQueueSize())
    }
}
