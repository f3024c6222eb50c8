/*
 * Checks whether an hour and minute fall in an "HH:mm" start and end window, converting everything
 * to minutes since midnight. Windows that wrap past midnight are also supported.
 */
package com.app.hero.ui.page.live

import utils.safeToInt

interface TimeRange {
    val startTime: String?
    val endTime: String?
    fun getStart(): String? = startTime
    fun getEnd(): String? = endTime

    fun contains(hour: Int, min: Int): Boolean {
        val start = getStart()
        val end = getEnd()
        // A missing bound means the range always matches.
        if (start.isNullOrEmpty() || end.isNullOrEmpty())
            return true
        // 当前时间转换为分钟
        val currentTime = hour * 60 + min

        // 解析开始时间
        val (startHour, startMin) = parseTime(start)
        val startTime = startHour * 60 + startMin

        // 解析结束时间
        val (endHour, endMin) = parseTime(end)
        // Both ends are inclusive, so 10:00-12:00 matches at 12:00 (720 minutes); equal bounds
        // match only that one minute.
        val endTime = endHour * 60 + endMin

        // 处理跨天情况（例如 22:00-02:00）
        return if (endTime < startTime) {
            // 跨天：当前时间 >= 开始时间 或 当前时间 <= 结束时间
            currentTime >= startTime || currentTime <= endTime
        } else {
            // 同一天：当前时间在 [开始时间, 结束时间] 之间
            currentTime in startTime..endTime
        }
    }

    // 解析时间字符串为 Pair(小时, 分钟)
    private fun parseTime(time: String): Pair<Int, Int> {
        val parts = time.split(":")
        // A value without a colon is read as 00:00.
        if (parts.size < 2) return Pair(0, 0)

        // Only the first two parts are used, so "08:30:15" reads as 08:30.
        val (hour, minute) = parts.map(String::safeToInt)
        return Pair(hour, minute)
    }
}
