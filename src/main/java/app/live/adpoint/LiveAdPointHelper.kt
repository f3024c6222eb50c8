/*
 * Links the room's ad point view to the view model's live state for as long as the activity
 * lifecycle runs the collector. Only changes to roomADPointInfo reach the view.
 */
@file:JvmName("LiveAdPointHelper")

package app.live.adpoint

import android.view.ViewStub
import com.app.hero.ui.R
import com.app.hero.ui.page.live.LiveActivity
import com.app.hero.ui.page.live.LiveEvent
import com.app.hero.ui.page.live.LiveViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.map
import w8.AdPointView
import x3.launchOnLifecycle

fun LiveActivity.setupAdPoint(viewModel: LiveViewModel) {
    // The view is created lazily, so the ViewStub is looked up on the first update. Clicks
    // dispatch ShowShare.
    val roomAdPoint by lazy {
        AdPointView(
            activity = this,
            adPointLayoutViewStub = this.findViewById<ViewStub>(R.id.ktv_room_ad_point_layout)
        ) { viewModel.dispatch(LiveEvent.ShowShare) }
    }

    launchOnLifecycle {
        viewModel.liveState()
            .distinctUntilChangedBy { it.roomADPointInfo }
            .map { it.roomADPointInfo }
            .collectLatest {
                roomAdPoint.update(it)
            }
    }
}
