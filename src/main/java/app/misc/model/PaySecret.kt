/*
 * Holds a payment secret string, serialized under wire key "a".
 */
package app.misc.model

import com.app.hero.model.BaseMemberInfo
import com.google.gson.annotations.SerializedName

data class PaySecret(
    @field:SerializedName("a") val secret: String
) : BaseMemberInfo()
