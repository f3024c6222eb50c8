package com.app.hero.ui.page.live.utils

/** Part of the room contract that [LiveRoomController] gathers; its members sit on the controller. */
interface LiveCountdownApi
