/*
 * Builds a MemberCard for the current time. The image comes from the first figureShow slot whose
 * contains check matches, falling back to staticImgUrl. The dynamic image fields come from the
 * first matching figureBackground slot, falling back to the source's own values.
 */
package com.app.hero.ui.page.live

import member.MemberCard
import java.util.Calendar

interface TimeSlotSource {
    val figureShow: List<FigureShow1>?
    val figureBackground: List<FigureBackground1>?
    val staticImgUrl: String?
    val dynamicImgUrl: String?
    val dynamicImgType: Int?
    val showType: Int?

    fun resolve(): MemberCard? {
        // Calendar.getInstance uses the device's default time zone.
        val now = Calendar.getInstance()
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val minute = now.get(Calendar.MINUTE)
        val imageUrl = figureShow?.firstOrNull { slot -> slot.contains(hour, minute) }?.getImageUrl()
            ?: staticImgUrl
        // No card when neither a slot nor the default supplies an image.
        if (imageUrl.isNullOrEmpty()) return null
        val override = figureBackground?.firstOrNull { slot -> slot.contains(hour, minute) }
        // A matching background slot replaces all three values, even ones it leaves null.
        val (imgUrl, imgType, type) = override?.let { Triple(it.getDynamicImgUrl(), it.getDynamicImgType(), it.getShowType()) }
            ?: Triple(dynamicImgUrl, dynamicImgType, showType)
        return MemberCard(imageUrl, imgUrl, imgType, type)
    }
}
