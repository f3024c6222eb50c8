package member

// The figure card shown on a member's profile for the current time of day.
data class MemberCard(
    val text: String,
    val name: String?,
    val iconType: Int?,
    val colorResId: Int?,
)
