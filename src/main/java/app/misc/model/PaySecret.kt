package app.misc.model

import com.app.hero.model.BaseMemberInfo
import com.google.gson.annotations.SerializedName as FieldName

/**
 * This is serialized under key "a". The property name does not affect the format.
 */
data class PaySecret(
    @field:FieldName("a") val secret: String
) : BaseMemberInfo()
