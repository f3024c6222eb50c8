/*
 * Hands ViewModelProvider a bottom sheet view model wired to one room's controller.
 */
package com.app.hero.ui.page.live.bottomsheet

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.app.hero.ui.page.live.RoomMemberInfoRepository
import com.app.hero.ui.page.live.utils.LiveRoomController
import i8.LiveBottomSheetRepository
import y3.LogManager
import z8.UserRelationRepository

/** Builds the bottom sheet's view model with its repositories and the room's controller. */
class LiveBottomSheetViewModelFactory(private val controller: LiveRoomController) : ViewModelProvider.Factory {
    /**
     * modelClass is not checked: each call builds a new LiveBottomSheetViewModel with fresh
     * repositories, and the unchecked cast returns it as T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LiveBottomSheetViewModel(
        LiveBottomSheetRepository(),
        RoomMemberInfoRepository(),
        controller,
        UserRelationRepository(),
        LogManager(),
    ) as T
}
