package app.misc.model

import com.app.hero.model.BaseMemberInfo
import com.google.gson.annotations.SerializedName as FieldName

/**
 * Wire keys come from FieldName, so renaming a property keeps the format.
 */
data class AddRoomLogInfo(
    @field:FieldName("a") val msgIsSelf: Int,
    @field:FieldName("b") val systemMsg: String?,
) : BaseMemberInfo()
