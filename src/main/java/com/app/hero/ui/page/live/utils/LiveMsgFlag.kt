package com.app.hero.ui.page.live.utils

/** How a room message goes out: to everyone or only to the target ids. */
enum class LiveMsgFlag {
    Public, Private;

    companion object {
        fun defaultFlag() = Public
    }
}

typealias SendFlag = LiveMsgFlag
