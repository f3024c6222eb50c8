package com.app.hero.ui.page.live

import member.MemberCard
import java.util.Calendar

interface TimeSlotSource {
    val figureShow: List<FigureShow1>?
    val figureBackground: List<FigureBackground1>?
    val staticImgUrl: String?
    val dynamicImgUrl: String?
    val defaultIconRes: Int?
    val defaultColorRes: Int?

    fun resolve(): MemberCard? {
        // Uses the device's local hour and minute. The first matching slot wins, so list order
        // sets priority.
        val now = Calendar.getInstance()
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val minute = now.get(Calendar.MINUTE)
        val text = figureShow?.firstOrNull { slot -> slot.contains(hour, minute) }?.getImageUrl()
            ?: staticImgUrl
        // No card when neither a slot nor the default supplies text.
        if (text.isNullOrEmpty()) return null
        val override = figureBackground?.firstOrNull { slot -> slot.contains(hour, minute) }
        // An override replaces all three defaults together; fields are never mixed.
        val (name, iconType, colorResId) = override?.let { Triple(it.getDynamicImgUrl(), it.getDynamicImgType(), it.getShowType()) }
            ?: Triple(dynamicImgUrl, defaultIconRes, defaultColorRes)
        return MemberCard(text, name, iconType, colorResId)
    }
}
