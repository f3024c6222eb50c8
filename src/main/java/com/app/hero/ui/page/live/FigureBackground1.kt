/*
 * Gson-mapped description of a dynamic background image with its type and display mode, valid for
 * the TimeRange given by startTime and endTime strings. Every field is nullable and read-only,
 * exposed through plain getters, and all five take part in equality, hashing and toString.
 */
package com.app.hero.ui.page.live

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and any key
 * missing from the JSON stays null.
 */
class FigureBackground1(
  @SerializedName("a1") private val dynamicImgUrl: String? = null,
  @SerializedName("a2") private val dynamicImgType: Int? = null,
  @SerializedName("a3") private val showType: Int? = null,
  @SerializedName("a4") override val startTime: String? = null,
  @SerializedName("a5") override val endTime: String? = null,
) : TimeRange {

  fun getDynamicImgUrl(): String? = dynamicImgUrl

  fun getDynamicImgType(): Int? = dynamicImgType

  fun getShowType(): Int? = showType

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FigureBackground1) return false

    if (dynamicImgUrl != other.dynamicImgUrl) return false
    if (dynamicImgType != other.dynamicImgType) return false
    if (showType != other.showType) return false
    if (startTime != other.startTime) return false
    if (endTime != other.endTime) return false

    return true
  }

  /**
   * Treats a null field as 0 at each step, e.g. with every field null the hash is 0, and with only
   * endTime set it is endTime.hashCode().
   */
  override fun hashCode(): Int = (dynamicImgUrl?.hashCode() ?: 0).let {
    result ->
    var x = result * 31 + (dynamicImgType?.hashCode() ?: 0)
    x = x * 31 + (showType?.hashCode() ?: 0)
    x = x * 31 + (startTime?.hashCode() ?: 0)
    x * 31 + (endTime?.hashCode() ?: 0)
  }

  override fun toString(): String {
    return "FigureBackground1(dynamicImgUrl=$dynamicImgUrl, dynamicImgType=$dynamicImgType, showType=$showType, startTime=$startTime, endTime=$endTime)"
  }
}
