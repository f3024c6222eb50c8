/*
 * Lists what a bottom sheet slot can show: fixed states as objects, and the menu pages, a member
 * card or the tuning panel along with their data.
 */
package i8

import app.live.adpoint.TuningItem
import com.app.hero.ui.page.live.MenuItem
import com.app.hero.ui.page.live.RoomMemberInfo
import kotlinx.coroutines.flow.StateFlow

sealed class BottomSheetItem {
    object Empty : BottomSheetItem()
    object Idle : BottomSheetItem()
    object Header : BottomSheetItem()
    object Loading : BottomSheetItem()
    object Admin : BottomSheetItem()
    object Seat : BottomSheetItem()

    /** The room's menu, a page per list, and the owner's profile once it is fetched. */
    data class Pages(
        val title: String,
        val pages: List<List<MenuItem>>,
        val profile: StateFlow<MemberProfile?>,
    ) : BottomSheetItem()

    /**
     * isBlacklisted defaults to false, so a card built without it treats the member as not
     * blacklisted.
     */
    data class Member(
        val view: RoomMemberInfo,
        val isOnMic: Boolean,
        val isBlacklisted: Boolean = false,
    ) : BottomSheetItem()

    data class Tuning(val items: List<TuningItem<*>>) : BottomSheetItem()
}
