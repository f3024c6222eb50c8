package errors

/** Tells the errors after which the user can't stay in the room (closed, kicked, banned, unpaid). */
class ErrorChecker private constructor(private val fatal: List<String>) {
    fun matches(message: String?, ignoreCase: Boolean): Boolean =
        message != null && fatal.any { message.contains(it, ignoreCase) }

    companion object {
        private val checker = ErrorChecker(listOf("room closed", "kicked", "banned", "no room", "unpaid"))

        fun instance() = checker
    }
}
