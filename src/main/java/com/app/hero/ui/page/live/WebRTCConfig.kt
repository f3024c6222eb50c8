/*
 * Holds ICE server addresses plus a user name and credential for WebRTC, all defaulting to empty.
 */
package com.app.hero.ui.page.live

internal data class WebRTCConfig(
  val iceServers: List<String> = listOf(),
  private val userName: String = "",
  private val credential: String = "",
)
