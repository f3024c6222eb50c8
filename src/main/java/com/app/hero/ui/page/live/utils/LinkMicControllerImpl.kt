package com.app.hero.ui.page.live.utils

import account.AccountManager
import com.app.hero.model.LiveUser
import com.app.hero.model.SenderType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Link-mic of one song: users ask to join (request), the singer approves or removes them, switches
 * link-mic on or off and can mute everyone. Each step changes the state here and goes to the room
 * as a message "lm:<Op>:<queueId>" (userIds = user, operator); the room hands the messages of every
 * user back to handleMessage, which applies them (a step seen twice changes nothing).
 */
internal class LinkMicControllerImpl(
    private val liveSong: RoomSong,
    private val lmMaxCount: Byte,
    lmOn: Boolean,
    lmUser: List<LiveUser>,
    lmRequestUser: List<LiveUser>,
    private val messageManager: MessageManager,
) : LinkMicController {

    private enum class Op { Request, Cancel, Approve, Remove, On, Off, MuteAll, UnmuteAll }

    private val initial = LinkMicState(micEnabled = lmOn, micHidden = lmMaxCount <= 0, users = lmUser, requests = lmRequestUser)
    private val mutableState = MutableStateFlow(initial.withRole())
    override val state: StateFlow<LinkMicState> = mutableState.asStateFlow()
    private var released = false

    private fun LinkMicState.withRole() = copy(
        role = when {
            AccountManager.isSelf(liveSong.uid) -> LinkMicRole.Initiator
            users.any { AccountManager.isSelf(it.userId) } -> LinkMicRole.Participator
            requests.any { AccountManager.isSelf(it.userId) } -> LinkMicRole.Requester
            else -> LinkMicRole.None
        }
    )

    private fun List<LiveUser>.has(user: LiveUser) = any { it.userId == user.userId }

    private fun List<LiveUser>.without(user: LiveUser) = filterNot { it.userId == user.userId }

    /** The state after op; unchanged where op doesn't apply (full, off, not asked, ...). */
    private fun LinkMicState.after(op: Op, user: LiveUser): LinkMicState = when (op) {
        Op.Request -> if (micEnabled && !users.has(user) && !requests.has(user)) copy(requests = requests + user) else this
        Op.Cancel -> copy(requests = requests.without(user))
        Op.Approve -> if (requests.has(user) && users.size < lmMaxCount) copy(requests = requests.without(user), users = users + user) else this
        Op.Remove -> copy(users = users.without(user))
        Op.On -> copy(micEnabled = true)
        Op.Off -> copy(micEnabled = false, users = emptyList(), requests = emptyList(), allMuted = false)
        Op.MuteAll -> copy(allMuted = true)
        Op.UnmuteAll -> copy(allMuted = false)
    }

    private fun step(op: Op, user: LiveUser, operator: Long) {
        if (released) return
        val before = state.value
        mutableState.update { it.after(op, user).withRole() }
        if (state.value != before) {
            messageManager.send(
                LiveMsg(
                    SenderType.SYSTEM, "$PREFIX${op.name}:${liveSong.queueId}",
                    userNames = listOf(user.userName), users = listOf(user.userAvatar),
                    userIds = listOf(user.userId.toString(), operator.toString()),
                )
            )
        }
    }

    private val singer get() = SimpleLiveUser(liveSong.uid, liveSong.userName, liveSong.userAvatar)

    override fun handleMessage(msg: LiveMsg) {
        val parts = msg.content.removePrefix(PREFIX).split(':')
        if (released || !msg.content.startsWith(PREFIX) || parts.size != 2 || parts[1] != liveSong.queueId.toString()) return
        val op = Op.values().firstOrNull { it.name == parts[0] } ?: return
        val userId = msg.userIds.firstOrNull()?.toLongOrNull() ?: return
        val user = SimpleLiveUser(userId, msg.userNames.firstOrNull().orEmpty(), msg.users.firstOrNull().orEmpty())
        mutableState.update { it.after(op, user).withRole() }
    }

    override fun removeUser(user: LiveUser, oprUsrId: Long) = step(Op.Remove, user, oprUsrId)

    override fun approveUser(user: LiveUser) = step(Op.Approve, user, liveSong.uid)

    override fun setLinkMicEnabled(iid: Long, lmOn: Boolean) {
        if (iid == liveSong.queueId) step(if (lmOn) Op.On else Op.Off, singer, liveSong.uid)
    }

    override fun cancelRequest(user: LiveUser) = step(Op.Cancel, user, user.userId)

    /** The singer mutes everyone on mic; anyone else mutes their own mic. */
    override fun setMuted(mute: Boolean) {
        if (state.value.role == LinkMicRole.Initiator) step(if (mute) Op.MuteAll else Op.UnmuteAll, singer, liveSong.uid)
        else mutableState.update { it.copy(muted = mute) }
    }

    override fun reset() {
        mutableState.value = initial.withRole()
    }

    /**
     * The operator acts on user (fetched anew through userOp): on mic -> removed; asking -> the
     * user cancels or anyone else approves; else the user asks to join.
     */
    override suspend fun operateUser(user: LiveUser, oprUsrId: Long, userOp: suspend (Long) -> LiveUser) {
        val target = userOp(user.userId)
        val current = state.value
        when {
            current.users.has(target) -> removeUser(target, oprUsrId)
            current.requests.has(target) -> if (oprUsrId == target.userId) cancelRequest(target) else approveUser(target)
            oprUsrId == target.userId -> step(Op.Request, target, oprUsrId)
        }
    }

    override fun release() {
        reset()
        released = true
    }

    /** Linked users sing along to the song's accompaniment while link-mic is on. */
    override fun isPlaying() = state.value.isLinkMicOn() && state.value.isLinked()

    override fun isReady() = !released

    override fun getMediaItem(): LiveMediaItem? =
        (liveSong.accompanyUrl ?: liveSong.mp3Url)?.takeIf { isPlaying() }?.let { LiveMediaItem(it, liveSong.uid) }

    private companion object {
        const val PREFIX = "lm:"
    }
}
