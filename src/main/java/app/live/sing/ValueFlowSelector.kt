/*
 * Picks the live position flow out of a view state, so it can be passed as a function value.
 */
package app.live.sing

import com.app.hero.ui.page.live.LiveViewState
import kotlinx.coroutines.flow.Flow

object ValueFlowSelector : (LiveViewState) -> Flow<Float> {
    override fun invoke(it: LiveViewState): Flow<Float> {
        return it.livePosition
    }
}
