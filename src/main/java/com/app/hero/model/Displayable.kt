package com.app.hero.model

/** What a member shows besides the name: head dress, level badge, figure picture. */
interface Displayable {
    val decorType: Int?
    val decorData: String?
    val levelIcon: String
    val figureImgUrl: String?
}
