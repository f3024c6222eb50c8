package com.app.hero.ui.page.live.utils

import com.app.hero.model.Payable

/** The live page's state: entering steps, the room shown, dialogs it asks for, its end. */
sealed interface LiveUiState {
    object Idle : LiveUiState
    object Connecting : LiveUiState
    object Joining : LiveUiState
    object Optimizing : LiveUiState
    object Live : LiveUiState
    object Ended : LiveUiState
    object Closed : LiveUiState
    data class OpenWeb(val url: String) : LiveUiState
    data class ErrorState(val error: Throwable) : LiveUiState
    data class PasswordRequired(val password: String) : LiveUiState
    data class FeeRequired(val payable: Payable) : LiveUiState
}
