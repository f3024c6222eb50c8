package member

// The figure card shown on a member's profile for the current time of day.
data class MemberCard(
    val imageUrl: String,
    val dynamicImgUrl: String?,
    val dynamicImgType: Int?,
    val showType: Int?,
)
