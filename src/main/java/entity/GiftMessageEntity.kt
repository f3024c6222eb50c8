/*
 * A plain holder of one gift message's fields. Most fields have public getters and private
 * setters, reached only through the setX methods below, while the levels, extra, beat mode, judge
 * line and effect are freely writable.
 */
package entity

import com.google.gson.JsonObject
import effect.GiftAnim

/** A gift shown in the room: the gift message, or (msgType 4) a gift effect to play. */
class GiftMessageEntity {
    var msgType: Int = 0
    var giftId: String? = null
        private set
    var giftCount: String? = null
        private set
    var toUserId: String? = null
        private set
    var comboCount: Int = 0
        private set
    var giftType: Int = 0
        private set
    var giftName: String? = null
        private set
    var effectType: Int = 0
        private set
    var giftIcon: String? = null
        private set
    var offset: Long = 0
        private set
    var beat0: Long = 0
        private set
    var beat1: Long = 0
        private set
    var giftLevel: Int = 0
    var effectLevel: Int = 0
    var extra: String? = null
    var beatMode: Int = 0
    var judgeLine: JsonObject? = null
    /**
     * The effect config to play; it stays null until a caller assigns it.
     */
    var giftEffect: GiftAnim.Config? = null

    /**
     * Each setX only assigns its field; none checks or converts the string ids and counts.
     */
    fun setGiftId(value: String?) { giftId = value }
    fun setGiftCount(value: String?) { giftCount = value }
    fun setToUserId(value: String?) { toUserId = value }
    fun setComboCount(value: Int) { comboCount = value }
    fun setGiftType(value: Int) { giftType = value }
    fun setGiftName(value: String?) { giftName = value }
    fun setEffectType(value: Int) { effectType = value }
    fun setGiftIcon(value: String?) { giftIcon = value }
    fun setOffset(value: Long) { offset = value }
    fun setBeat0(value: Long) { beat0 = value }
    fun setBeat1(value: Long) { beat1 = value }
}
