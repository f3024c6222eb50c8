package com.app.hero.ui.page.live.utils

import com.app.hero.ui.page.live.utils.AIQAManagerImpl.LiveEvent
import java.util.PriorityQueue

/** Keeps the page at most queueSize timed events behind: the earliest beyond that are sent now. */
internal object PendingQueueSync {
    suspend fun syncPending(pending: PriorityQueue<LiveEvent.Timed>, impl: AIQAManagerImpl, queueSize: Int) {
        while (pending.size > queueSize) {
            val event = pending.poll() ?: return
            with(impl) { event.dispatchToWeb() }
        }
    }
}
