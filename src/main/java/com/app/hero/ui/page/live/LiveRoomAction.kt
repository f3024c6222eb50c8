/*
 * Closed set of UI actions for the live room: a payment request carrying a Payable, tagging a
 * member, and a level-up notice with intro text and icon URL. Being sealed, a when over
 * LiveRoomAction can be exhaustive without an else branch. Each variant keeps its value private
 * behind a getter and defines value equality by hand.
 */
package com.app.hero.ui.page.live

import com.app.hero.model.MemberInfo
import com.app.hero.model.Payable
import p3.UiAction

sealed interface LiveRoomAction : UiAction {
  class Payment(private val payable: Payable) : LiveRoomAction {
    fun getPayable() = payable

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Payment) return false

      // Delegates to the Payable's own equals, so for an EnterRoomResult two payments match when
      // coin, diamond, payType and payPrice match.
      if (payable != other.payable) return false

      return true
    }

    override fun hashCode(): Int {
      return payable.hashCode()
    }

    override fun toString(): String {
      return "Payment(payable=$payable)"
    }
  }
  class TagUser(private val info: MemberInfo) : LiveRoomAction {
    fun getInfo() = info

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is TagUser) return false

      // Equality rests entirely on MemberInfo's equals.
      if (info != other.info) return false

      return true
    }

    override fun hashCode(): Int {
      return info.hashCode()
    }

    override fun toString(): String {
      return "TagUser(info=$info)"
    }
  }
  class LiveRoomLevelUp(
    private val lvIntro: String,
    private val lvIconUrl: String,
  ) : LiveRoomAction {
    fun getIconUrl() = lvIconUrl
    fun getIntro() = lvIntro

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is LiveRoomLevelUp) return false

      if (lvIntro != other.lvIntro) return false
      if (lvIconUrl != other.lvIconUrl) return false

      return true
    }

    /**
     * Combines intro first, then icon URL, matching the fields equals compares.
     */
    override fun hashCode(): Int {
      var result = lvIntro.hashCode()
      result = 31 * result + lvIconUrl.hashCode()
      return result
    }

    override fun toString(): String {
      return "LiveRoomLevelUp(lvIntro=$lvIntro, lvIconUrl=$lvIconUrl)"
    }
  }
}
