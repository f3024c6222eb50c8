package com.app.hero.ui.page.web

/** The commands a menu item or a web page may give the live room, by their wire value. */
enum class WebCommands(val value: String) {
    SHOW_DIALOG("showDialog"),
    MEMBER_LIST("memberList"),
    GIFT("gift"),
    SHARE("share"),
    FLAG("flag"),
    SEAT("seat"),
    EFFECTS("effects"),
    SET_VISIBLE("setVisible"),
    STOP_ROOM("stopRoom"),
    OPEN_MIC("openMic"),
    CANCEL_COLLECT("cancelCollect"),
    MIC("mic"),
    ADMIN("admin"),
}
