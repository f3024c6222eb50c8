package action

/** What the sing panel tells the live page. */
sealed interface LiveAction {
    /** The user is not (or no longer) linked on mic. */
    object LinkEnded : LiveAction

    /** The song's link-mic is switched off. */
    object MicOff : LiveAction
}
