package p3

/** An action a view model hands to its owner's UI. */
interface UiAction
