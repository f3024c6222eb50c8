package p3

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.hero.ui.R
import env.AppEnv
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import p3.LifecycleLaunchers.Hint
import p3.LifecycleLaunchers.StateUpdate
import session.SessionManager
import u3.ConfirmDialogData
import u3.RoomEvent
import wn.CrashReporter
import java.util.concurrent.atomic.AtomicLong

/**
 * Base of the view models with state S, intents I and commands C for the owner. Toasts, confirm
 * dialogs and the loading hint wait in stateFlow() until the owner (collectUiState) shows them.
 */
abstract class PaymentViewModel<S, I, C> : ViewModel() {

    abstract val stateSource: MutableStateFlow<S>

    val uiState: StateFlow<S> by lazy { stateSource.asStateFlow() }

    private val commandChannel = Channel<C>(Channel.UNLIMITED)

    /** One-off commands, each received once by the owner. */
    val commands: Flow<C> = commandChannel.receiveAsFlow()

    private val events = MutableStateFlow<List<RoomEvent>>(emptyList())
    private val hint = MutableStateFlow<Hint?>(null)
    private val eventIds = AtomicLong()
    private val reportErrors = CoroutineExceptionHandler { _, t -> CrashReporter.report(t) }

    protected val currentUserId: String
        get() = SessionManager.getInstance().getCurrentUserId()

    abstract fun dispatchIntent(intent: I)

    fun stateFlow(): Flow<StateUpdate> = combine(events, hint) { pending, loading ->
        StateUpdate(pending.firstOrNull(), loading)
    }

    fun consumeAlert(id: Long) {
        events.update { pending -> pending.filterNot { it.id == id } }
    }

    protected fun showToast(text: String) = post { RoomEvent.ToastEvent(it, text) }

    protected fun showDialog(data: ConfirmDialogData) = post { RoomEvent.AlertEvent(it, data) }

    private fun post(event: (Long) -> RoomEvent) {
        val next = event(eventIds.incrementAndGet())
        events.update { it + next }
    }

    protected suspend fun sendCommand(command: C) = commandChannel.send(command)

    protected fun getString(@StringRes resId: Int, vararg args: Any?): String =
        AppEnv.context.getString(resId, *args)

    protected fun launch(block: suspend CoroutineScope.() -> Unit) {
        launchJob(block)
    }

    /** Errors are reported, so one failed task does not end the others. */
    protected fun launchJob(block: suspend CoroutineScope.() -> Unit): Job =
        viewModelScope.launch(reportErrors, block = block)

    /**
     * Collects a request: by default the loading hint shows until it ends and an error is toasted.
     * onStart = null shows no loading.
     */
    protected suspend fun <T> Flow<T>.collectOn(
        onStart: (() -> Unit)? = { hint.value = Hint(getString(R.string.sheet_loading), false) },
        onError: (Throwable) -> Unit = { showToast(it.message ?: getString(R.string.sheet_request_failed)) },
        action: suspend (T) -> Unit,
    ) {
        onStart?.invoke()
        try {
            catch { onError(it) }.collect { action(it) }
        } finally {
            if (onStart != null) hint.value = null
        }
    }

    override fun onCleared() {
        commandChannel.close()
    }
}
