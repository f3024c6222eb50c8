package i8

sealed class BottomSheetIntent {
    /** Shows the menu pages. */
    object Load : BottomSheetIntent()

    /** Shows the tuning panel. */
    object Tuning : BottomSheetIntent()
    object Tab0 : BottomSheetIntent()
    object Tab1 : BottomSheetIntent()
    object Tab2 : BottomSheetIntent()
    object DismissHeader : BottomSheetIntent()
    object DismissTuning : BottomSheetIntent()
    object DismissLoading : BottomSheetIntent()

    /** Loads the member card of userId. */
    data class Attention(val userId: String) : BottomSheetIntent()
    data class Action(val view: BottomSheetAction) : BottomSheetIntent()

    /** Clears slot index. */
    data class Select(val index: Int) : BottomSheetIntent()
}
