/*
 * Holds a code, a message and a map from level number to LevelConfigItem. equals and hashCode both
 * use all three values, so two instances with the same values match in hash-based collections.
 */
package com.app.hero.ui.page.live

import com.app.hero.model.BaseMemberInfo

/**
 * 等级配置
 */
class LevelCfg(private val code: Int = 0, private val message: String = "", private val cfg:Map<Int, LevelConfigItem> = emptyMap()) : BaseMemberInfo() {
    override fun getCode(): Int {
        return code
    }

    override fun getMessage(): String {
        return message
    }

    /**
     * Returns null when the map has no entry for the level, including with the default empty map.
     */
    fun getConfigByLevel(level: Int):LevelConfigItem? = cfg.get(level)
    fun getCfg(): Map<Int, LevelConfigItem> {
        return cfg
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LevelCfg) return false

        if (getCode() != other.getCode()) return false
        if (getMessage() != other.getMessage()) return false
        if (cfg != other.cfg) return false

        return true
    }

    override fun hashCode(): Int {
        var result = getCode()
        result = 31 * result + getMessage().hashCode()
        result = 31 * result + cfg.hashCode()
        return result
    }

    override fun toString(): String {
        return "LevelCfg(code=${getCode()}, message=${getMessage()}, cfg=$cfg)"
    }
}
