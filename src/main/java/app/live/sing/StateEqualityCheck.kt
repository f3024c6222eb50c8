/*
 * Treats two view states as equal when duration and position both match, so a change in any other
 * field counts as no change.
 */
package app.live.sing

import com.app.hero.ui.page.live.LiveViewState

object StateEqualityCheck : (LiveViewState, LiveViewState) -> Boolean {
    override fun invoke(old: LiveViewState, new: LiveViewState): Boolean {
        return old.liveDuration == new.liveDuration &&
            old.livePosition == new.livePosition
    }
}
