package i8

sealed class BottomSheetCommand {
    /** An action the live page carries out. */
    data class Dispatch(val action: BottomSheetAction) : BottomSheetCommand()
}
