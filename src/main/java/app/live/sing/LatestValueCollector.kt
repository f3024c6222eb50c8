/*
 * Forwards every live position value from the view state, unchanged, into the given collector
 * until that flow completes.
 */
package app.live.sing

import com.app.hero.ui.page.live.LiveViewState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class LatestValueCollector {
    suspend operator fun invoke(collector: FlowCollector<Float>, source: LiveViewState) {
        collector.emitAll(source.livePosition)
    }
}
