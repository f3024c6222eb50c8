package i8

/** Slot 0: header, loading, member, tuning or pages; slot 1: admin, seat or effects. */
data class BottomSheetState(
    val items: List<BottomSheetItem> = listOf(BottomSheetItem.Empty, BottomSheetItem.Empty),
)
