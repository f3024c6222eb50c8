/*
 * Collects a PaymentViewModel's state flow while the owner is at least in minActiveState, turning
 * each update's event into a toast or dialog and its navigation hint into a loading overlay.
 * collectUiState builds one overlay and a lazily created map of open dialogs keyed by event id,
 * then hands both to AlertCollector for every emitted StateUpdate. Toast and alert events are
 * reported back with consumeAlert after they are handled, and the finally block dismisses the
 * overlay once collection ends.
 */
package com.app.hero.ui.page.live

import android.app.Activity
import android.app.Dialog
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import aa.MessageToaster
import kotlinx.coroutines.flow.FlowCollector
import p3.LifecycleLaunchers.StateUpdate
import p3.PaymentViewModel
import u3.RoomEvent
import w8.DialogFactory
import x3.launchWhen

/**
 * Resolves a Context only for an Activity (itself) or a Fragment (requireContext, which throws if
 * it is detached); any other owner throws IllegalArgumentException.
 */
internal val LifecycleOwner.context: Context
    get() = when (this) {
        is Activity -> this
        is Fragment -> requireContext()
        else -> throw IllegalArgumentException("only Activity or Fragment can collectUiState, current#$this")
    }

/**
 * Each read builds a new LoadingOverlay, so the getter must be read once per collection to keep
 * show and dismiss on the same instance.
 */
internal val LifecycleOwner.dialogHost: LoadingDisplay
    get() = LoadingOverlay(this)

fun LifecycleOwner.collectUiState(
    viewModel: PaymentViewModel<*, *, *>,
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
) {
    launchWhen(minActiveState) {
        val loading = dialogHost
        // Lazy, so the map is only allocated once the first alert arrives.
        val alerts = lazy { mutableMapOf<Long, Dialog>() }
        try {
            viewModel.stateFlow().collect(AlertCollector(viewModel, loading, alerts, owner = this@collectUiState))
        } finally {
            // Also runs when the coroutine is cancelled, so no overlay is left on screen after the
            // owner drops below minActiveState.
            loading.dismiss()
        }
    }
}

private class AlertCollector(
    private val viewModel: PaymentViewModel<*, *, *>,
    private val loading: LoadingDisplay,
    private val alerts: Lazy<MutableMap<Long, Dialog>>,
    private val owner: LifecycleOwner,
) : FlowCollector<StateUpdate> {

    override suspend fun emit(value: StateUpdate) {
        return handleState(value)
    }

    private suspend fun handleState(it: StateUpdate) {
        when (val event = it.event) {
            is RoomEvent.ToastEvent -> {
                MessageToaster.show(event.text)
                viewModel.consumeAlert(event.id)
            }
            is RoomEvent.AlertEvent -> {
                // A second alert whose id is still in the map reuses the existing dialog; the
                // dismiss listener removes the entry, so the same id later builds a new dialog.
                alerts.value.getOrPut(event.id) {
                    DialogFactory.create(owner.context, event.message).also {
                        it.setOnDismissListener { alerts.value.remove(event.id) }
                    }
                }
                viewModel.consumeAlert(event.id)
            }
            else -> Unit
        }
        // A null hint dismisses the overlay, so every update either shows or hides it.
        val hint = it.navigation
        if (hint != null) {
            loading.show(hint.text, hint.cancelable)
        } else {
            loading.dismiss()
        }
    }
}
