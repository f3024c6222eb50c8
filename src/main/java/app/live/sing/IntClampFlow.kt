/*
 * Maps each float from the source to an int, truncating toward zero and then raising negatives to
 * 0; for example, -2.7 gives 0 and 3.9 gives 3.
 */
package app.live.sing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.max

class IntClampFlow(private val source: Flow<Float>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect { value ->
            collector.emit(max(value.toInt(), 0))
        }
    }
}
