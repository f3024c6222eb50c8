/*
 * RoomReward names the same type as RoomRewardState; the two are interchangeable.
 */
package com.app.hero.ui.page.live

typealias RoomReward = RoomRewardState
