package app.misc.model

import com.app.hero.model.BaseMemberInfo
import serialization.FieldName

/**
 * This is serialized under key "a". The property name does not affect the format.
 */
data class PaySecret(
    @field:FieldName("a") val secret: String
) : BaseMemberInfo()
