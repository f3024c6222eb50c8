package com.app.hero.ui.page.live.utils

import com.app.hero.ui.page.live.utils.AIQAManagerImpl.LiveEvent as UserEvent
import java.util.PriorityQueue

internal class QueueDrainSuspend(
    private val queue: PriorityQueue<UserEvent.Timed>,
    private val impl: AIQAManagerImpl,
) {
    suspend operator fun invoke(event: UserEvent) {
        // Timed events wait in the queue unless they are due now and nothing is queued ahead of them.
        if (event is UserEvent.Timed) {
            val eventTime = event.kliveTime
            // A null time skips the queue. A time of 0 is queued only when events are already
            // waiting.
            if (eventTime != null && (eventTime != 0L || !queue.isEmpty())) {
                queue.add(event)
                return
            }
        }
        // Non-timed events always reach processing immediately.
        with(impl) { event.dispatchToWeb() }
    }
}
