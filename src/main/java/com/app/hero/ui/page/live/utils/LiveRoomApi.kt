package com.app.hero.ui.page.live.utils

import com.app.hero.model.BaseApi
import com.app.hero.ui.page.live.LevelInfo

/**
 * 直播间相关接口与数据获取
 */
interface LiveRoomApi : BaseApi {
    /**
     * 发送直播间消息
     * @param msg LiveMessage 消息体
     * @param flag LiveMsgFlag 消息标记
     * @param tgtIds LongArray 发送目标
     */
    fun sendLiveMsg(msg: LiveMessage, flag: LiveMsgFlag = LiveMsgFlag.defaultFlag(), vararg tgtIds: Long)

    /**
     * 判断当前用户是否在上麦中
     * @param userId String 用户id
     * @return Boolean 判断是否在上麦中
     */
    fun isUserOnMic(userId: String): Boolean

    /**
     * 是否可接收直播间消息
     */
    fun isLiveActive(): Boolean

    /**
     * 获取等级信息
     * @param level Int 等级
     */
    fun getLevelInfo(level: Int): LevelInfo?

    /**
     * 查询直播间用户信息
     * @param usrId String 用户唯一id
     * @return LiveUserInfo 直播间用户信息
     */
    fun getUserInfo(usrId: String): LiveUserInfo?

    /**
     * 操作管理员
     * @param userId String 操作用户的id
     * @param addOrDel Boolean true 添加用户为管理员  false 解除用户管理员权限
     */
    fun setUserAdmin(userId: String, addOrDel: Boolean)

    /**
     * 根据等级图标获取等级信息
     */
    fun getLevelBadge(levelIcon: String): LevelInfo?
}
