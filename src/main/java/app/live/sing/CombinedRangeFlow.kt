/*
 * Emits the remaining live time into the collector, computed as duration minus position; a new
 * value comes once both flows have a value, and again each time either one changes.
 */
package app.live.sing

import com.app.hero.ui.page.live.LiveViewState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

class CombinedRangeFlow {
    suspend operator fun invoke(collector: FlowCollector<Float>, source: LiveViewState) {
        collector.emitAll(
            source.liveDuration.combine(source.livePosition) { duration, position ->
                duration - position
            }
        )
    }
}
