package com.app.hero.ui.page.live

import member.MemberCard
import java.util.Calendar

interface TimeSlotSource {
    fun getTimeSlots(): List<FigureShow1>?
    fun getOverrides(): List<FigureBackground1>?
    fun getDefaultText(): String?
    fun getDefaultName(): String?
    fun getDefaultIconRes(): Int?
    fun getDefaultColorRes(): Int?

    fun resolve(): MemberCard? {
        // Uses the device's local hour and minute. The first matching slot wins, so list order
        // sets priority.
        val now = Calendar.getInstance()
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val minute = now.get(Calendar.MINUTE)
        val text = getTimeSlots()?.firstOrNull { slot -> slot.matchesSize(hour, minute) }?.imageUrl
            ?: getDefaultText()
        // No card when neither a slot nor the default supplies text.
        if (text.isNullOrEmpty()) return null
        val override = getOverrides()?.firstOrNull { slot -> slot.matchesSize(hour, minute) }
        // An override replaces all three defaults together; fields are never mixed.
        val (name, iconType, colorResId) = override?.let { Triple(it.dynamicImgUrl, it.dynamicImgType, it.showType) }
            ?: Triple(getDefaultName(), getDefaultIconRes(), getDefaultColorRes())
        return MemberCard(text, name, iconType, colorResId)
    }
}
