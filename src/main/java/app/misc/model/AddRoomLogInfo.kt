package app.misc.model

import com.app.hero.model.BaseMemberInfo
import com.google.gson.annotations.SerializedName

/**
 * Wire keys come from SerializedName, so renaming a property keeps the format.
 */
data class AddRoomLogInfo(
    @field:SerializedName("a") val msgIsSelf: Int,
    @field:SerializedName("b") val systemMsg: String?,
) : BaseMemberInfo()
