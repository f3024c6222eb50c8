/*
 * A plain mutable holder of room info fields with defaults; no method here reads or checks them,
 * so each value is exactly what its writer stored.
 */
package entity

/** The room info as the room's views and lists take it (RoomEntityMapper.toRoomInfoEntity). */
class ItemList {
    /**
     * roomId, roomName, title, appChannel and roomTags default to empty strings rather than null.
     */
    var roomId: String = ""
    var roomName: String = ""
    var roomCover: String? = null
    var roomNotice: String? = null
    var roomLevel: Int = 0
    var ownerId: String? = null
    var title: String = ""
    var coverUrl: String? = null
    var ownerName: String? = null
    /**
     * Starts as an empty list, not null, so readers can iterate without a null check.
     */
    var micUsers: ArrayList<RoomUserEntity> = ArrayList()
    var onlineCount: Int = 0
    var category: Int = 0
    var roomTag: String? = null
    var shareText: String? = null
    var roomTheme: String? = null
    var hotValue: Long = 0
    var roomMode: Int = 0
    var micCount: Int = 0
    var seatMode: Int = 0
    var roomScore: Int = 0
    var roomDesc: String? = null
    var micFlags: Long = 0
    var roomVolume: Int = 0
    /** 1 = gift animations play. */
    var giftAnimEnabled: Int = 1
    /** 1 = car animations play. */
    var carAnimEnabled: Int = 1
    var userName: String? = null
    var appChannel: String = ""
    var vipLevel: Int = 0
    var followed: Int = 0
    var ownerAvatar: String? = null
    var autoJumpMic: Boolean = false
    var playData: String? = null
    var welcomeText: String? = null
    var roomNumber: String? = null
    var familyId: String? = null
    /**
     * Defaults to -1, unlike the other integer fields, which start at 0.
     */
    var familyLevel: Int = -1
    var roomLanguage: String? = null
    var roomTags: String = ""
    var chatColor: String? = null
    var locked: Boolean = false
    var gameRoom: Boolean = false
    var gameRule: String? = null
    var themeId: Int = 0
    var themeUrl: String? = null
    var themeColor: String? = null
}
