/*
 * Reports a song that failed its room challenge, with the completion reached.
 */
package com.app.hero.ui.page.live.utils

import com.app.hero.model.LiveSong
import com.app.hero.ui.page.live.RoomState

interface ChallengeNotifier {
    fun notifyChallengeFailed(challenge: RoomState, roomSong: LiveSong, completion: Int)
}
