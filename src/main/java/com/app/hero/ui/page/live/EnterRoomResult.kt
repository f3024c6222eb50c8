/*
 * Gson-mapped result of entering a room that also serves as a Payable, with payPrice and payType
 * writable only inside the class. Equality, hashing and text use only the four fields declared
 * here, not any state from BaseMemberInfo.
 */
package com.app.hero.ui.page.live

import com.app.hero.model.BaseMemberInfo
import com.app.hero.model.PayType
import com.app.hero.model.Payable
import com.google.gson.annotations.SerializedName

class EnterRoomResult : BaseMemberInfo(), Payable {
  @SerializedName("a")
  private var coin: Int = 0

  @SerializedName("b")
  private var diamond: Int = 0

  @SerializedName("c")
  override var payPrice: Long = 0
    private set

  /**
   * Reading this before Gson assigns it throws UninitializedPropertyAccessException, and equals,
   * hashCode and toString all read it.
   */
  @SerializedName("d")
  override lateinit var payType: PayType
    private set

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is EnterRoomResult) return false

    if (coin != other.coin) return false
    if (diamond != other.diamond) return false
    if (payType != other.payType) return false
    if (payPrice != other.payPrice) return false

    return true
  }

  /**
   * Standard 31-multiplier hash over the same fields equals compares, so equal results hash alike.
   */
  override fun hashCode(): Int {
    var result = coin
    result = 31 * result + diamond
    result = 31 * result + payType.hashCode()
    result = 31 * result + payPrice.hashCode()
    return result
  }

  override fun toString(): String {
    return "EnterRoomResult(coin=$coin, diamond=$diamond, payType=$payType, payPrice=$payPrice)"
  }
}
