package i8

import com.google.gson.annotations.SerializedName

/** A user's public profile, shown for the room's owner on the menu pages. */
data class MemberProfile(
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("user_name") val userName: String = "",
    @SerializedName("fans_count") val fansCount: Int = 0,
)
