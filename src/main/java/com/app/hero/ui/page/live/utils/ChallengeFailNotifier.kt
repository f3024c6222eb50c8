/*
 * Builds the system chat message shown when a room challenge fails, then sends it. The text
 * depends on the challenge type held in roomInfo. A time challenge names the singer and reports a
 * completion value. The two gift challenges name the mic count, the singer and the seat count with
 * its unit. The message carries the singer's name and id, plus the users resolved from that id.
 */
package com.app.hero.ui.page.live.utils

import android.content.res.Resources
import com.app.hero.model.LiveSong
import com.app.hero.model.SenderType
import com.app.hero.model.ChallengeType
import com.app.hero.ui.R
import com.app.hero.ui.page.live.RoomState

internal class ChallengeFailNotifier(resources: Resources): BaseLiveMessenger(resources), ChallengeNotifier {
    override fun notifyChallengeFailed(challenge: RoomState, roomSong: LiveSong, completion: Int) {
        val userNames = listOf(roomSong.userName)
        val userIds = listOf(roomSong.userId)
        val users = resolveUserNames(userIds)
        val text = when (challenge.roomInfo) {
            // The shown number is never below micCount: a completion of 40 with a micCount of 60
            // prints "60".
            ChallengeType.Time -> getString(
                R.string.live_challenge_fail_no_time, roomSong.userName,
                completion.coerceAtLeast(challenge.micCount).toString()
            )
            ChallengeType.GiftPercent, ChallengeType.GiftCount ->
                getString(
                    R.string.live_challenge_fail,
                    challenge.micCount,
                    roomSong.userName,
                    "${challenge.seatCount}${if (challenge.roomInfo == ChallengeType.GiftPercent) "%" else getString(R.string.single)}",
                )
        }
        // Always sent as a SYSTEM message with the current send flag.
        sendMessage(
            LiveMsg(
                senderType = SenderType.SYSTEM,
                content = text,
                userNames = userNames,
                users = users,
                userIds = userIds,
            ),
        )
    }
}
