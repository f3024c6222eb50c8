/*
 * Dispatches ShowSing to the view model again and again, waiting between dispatches for a delay
 * the fragment computes from the current song, until the scope is no longer active.
 */
package app.live.sing

import com.app.hero.ui.page.live.LiveEvent
import com.app.hero.ui.page.live.utils.LiveCurrentSong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class TimerLoop(
    private val fragment: LiveSingFragment,
    private val song: LiveCurrentSong
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            fragment.liveViewModel.dispatch(LiveEvent.ShowSing)
            // delay can be cancelled, so cancelling the calling coroutine also ends the loop here.
            delay(fragment.nextDelay(song))
        }
    }
}
