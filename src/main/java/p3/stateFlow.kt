package p3

import kotlinx.coroutines.flow.MutableStateFlow

/** The view model's own state, to update in place. */
val <S> PaymentViewModel<S, *, *>.stateFlow: MutableStateFlow<S>
    get() = stateSource
