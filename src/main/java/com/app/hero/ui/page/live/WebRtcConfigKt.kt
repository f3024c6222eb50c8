/*
 * Counts a config as valid when it lists at least one ICE server; user name and credential are not
 * checked.
 */
package com.app.hero.ui.page.live

internal val WebRTCConfig.valid: Boolean
  get() = iceServers.isNotEmpty()
