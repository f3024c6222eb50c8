/*
 * Gson-mapped image shown during the TimeRange given by startTime and endTime, with all three
 * values nullable and compared by value.
 */
package com.app.hero.ui.page.live

import com.google.gson.annotations.SerializedName

class FigureShow1(
  @SerializedName("a1") private val imageUrl: String? = null,
  @SerializedName("a2") override val startTime: String? = null,
  @SerializedName("a3") override val endTime: String? = null,
) : TimeRange {

  fun getImageUrl(): String? = imageUrl

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FigureShow1) return false

    if (imageUrl != other.imageUrl) return false
    if (startTime != other.startTime) return false
    if (endTime != other.endTime) return false

    return true
  }

  /**
   * Null fields count as 0, so an instance with all fields null hashes to 0.
   */
  override fun hashCode(): Int {
    var result = imageUrl?.hashCode() ?: 0
    result = 31 * result + (startTime?.hashCode() ?: 0)
    result = 31 * result + (endTime?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "FigureShow1(imageUrl=$imageUrl, startTime=$startTime, endTime=$endTime)"
  }


}
