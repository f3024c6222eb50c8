package i8

import app.live.adpoint.TuningItem
import com.app.hero.ui.page.live.RoomMemberInfo
import com.app.hero.ui.page.web.WebPageArgs

sealed class BottomSheetAction {
    // From the sheet's controls to the view model
    /** Follow, or unfollow after a confirm, the member shown. */
    data class Member(val view: RoomMemberInfo) : BottomSheetAction()

    /** Blacklist userId (isCancel) or take them off it. */
    data class Attention(val userId: String, val isCancel: Boolean) : BottomSheetAction()
    data class Tuning(val view: TuningItem<*>) : BottomSheetAction()

    // From the view model to the live page
    object MemberList : BottomSheetAction()
    data class OpenWeb(val args: WebPageArgs) : BottomSheetAction()
    data class Share(val shareInfo: String?) : BottomSheetAction()
    object Flag : BottomSheetAction()
    data class Mic(val roomId: Int) : BottomSheetAction()
    object Seat : BottomSheetAction()
    object Visible : BottomSheetAction()
}
