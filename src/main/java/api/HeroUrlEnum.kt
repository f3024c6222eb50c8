package api

enum class HeroUrlEnum(val path: String) {
    GET_ROOM_MEMBER_INFO("/member/info"),
    SET_ATTENTION("/relation/attention"),
    ADD_BLACKLIST("/relation/blacklist/add"),
    DEL_BLACKLIST("/relation/blacklist/del"),
    ROOM_INFO("/room/info"),
    ROOM_BG("/room/bg"),
    ROOM_CONFIG("/room/config"),
    ROOM_LEVELS("/room/levels"),
    ROOM_SONGS("/room/songs"),
    ROOM_SONG_OP("/room/song/op"),
    ROOM_USERS("/room/users"),
    ROOM_CHAT("/room/chat"),
    GET_MEMBER_PROFILE("/member/profile"),
    COLLECT_ROOM("/room/collect"),
    AIQA_PACKAGE("/aiqa/package"),
    AIQA_PAGE("/aiqa/page"),
    AIQA_USER("/aiqa/user"),
    AIQA_ASR("/aiqa/asr"),
    ROOM_ENTER("/room/enter"),
    ROOM_PAY("/room/pay"),
}
