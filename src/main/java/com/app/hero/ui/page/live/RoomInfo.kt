package com.app.hero.ui.page.live

import session.SessionManager

/** The room as the API describes it, with the local record's name and cover (withRecord). */
data class RoomInfo(
    val roomId: Int = 0,
    val roomName: String = "",
    val roomCover: String? = null,
    val localRoomName: String? = null,
    val localRoomCover: String? = null,
    val decorate: RoomDecorate? = null,
    val roomNotice: String? = null,
    val levelInfo: LevelInfo = LevelInfo(),
    val ownerId: String? = null,
    val ownerName: String? = null,
    val ownerAvatar: String? = null,
    val adminIds: List<String> = emptyList(),
    val micUsers: List<MicUser> = emptyList(),
    val onlineCount: Int = 0,
    val category: Int = 0,
    val roomTag: String? = null,
    /** Share text with the placeholders $room_name$ and $room_id$. */
    val shareTemplate: String? = null,
    val shareInfo: String? = null,
    val roomTheme: String? = null,
    val hotValue: Long = 0,
    val roomModeInfo: ModeInfo = ModeInfo(),
    val micCount: Int = 0,
    val seatModeInfo: ModeInfo = ModeInfo(),
    val roomScore: Int = 0,
    val roomDesc: String? = null,
    val micFlags: Long = 0,
    val roomVolume: Float = 0f,
    val aniSwitch: RoomAniSwitch = RoomAniSwitch(),
    val userName: String? = null,
    val vipLevel: Int = 0,
    val isFollowed: Boolean = false,
    val autoJumpMic: Boolean = false,
    val playData: String? = null,
    val welcomeText: String? = null,
    val roomNumber: String? = null,
    val familyId: String? = null,
    val familyLevel: Int? = null,
    val roomLanguage: String? = null,
    val roomTags: List<String>? = null,
    val chatColor: String? = null,
    /** 1 = locked by a password. */
    val lockState: Int? = null,
    /** 2 = a game room. */
    val roomKind: Int? = null,
    val gameRule: String? = null,
    val themeId: Int = 0,
    val themeUrl: String? = null,
    val themeColor: String? = null,
    /** The bottom sheet's menu buttons. */
    val bottoms: List<MenuItem> = emptyList(),
    val webUrl: String = "",
    /** 1 = the room is in the user's collection. */
    val collect: Int = 0,
    /** The AI Q&A game types of the room, comma separated. */
    val aiqaTypes: String? = null,
) {
    val title: String get() = roomName

    /** The owner and the room's admins. */
    fun isAdmin(userId: String): Boolean = userId == ownerId || userId in adminIds

    /** Whether the signed-in user manages the room. */
    fun isManager(): Boolean = isAdmin(SessionManager.getInstance().getCurrentUserId())

    /** Whether the room is in the user's collection. */
    fun isOwner(): Boolean = collect == 1

    data class MicUser(
        val userId: String? = null,
        val userName: String? = null,
        val userAvatar: String? = null,
        val micIndex: Int = 0,
        val micStatus: Int? = null,
    )

    data class ModeInfo(val value: Int = 0)
}
