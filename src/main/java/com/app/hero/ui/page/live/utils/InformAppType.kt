package com.app.hero.ui.page.live.utils

import com.google.gson.annotations.SerializedName

/**
 * 直播室内部数据与内部业务指令类型
 */
internal enum class InformAppType {
    /**
     * 通知H5 活动加载完毕
     */
    @SerializedName("informAppLoadWebFinish")
    INFORM_APP_LOADWEB_FINISH,

    /**
     * H5请求APP
     */
    @SerializedName("informAppHttpRequest")
    INFORM_APP_HTTP_REQUEST,

    /**
     * 通知App开始录音
     */
    @SerializedName("informAppStartSpeech")
    INFORM_APP_START_SPEECH,

    /**
     * 通知App停止录音并播放
     */
    @SerializedName("informAppStopSpeech")
    INFORM_APP_STOP_SPEECH,

    /**
     * 通知App开始输入文本
     */
    @SerializedName("informAppInputText")
    INFORM_APP_INPUT_TEXT,

    /**
     * 通知App取消输入文本
     */
    @SerializedName("informAppCancelInputText")
    INFORM_APP_CANCEL_INPUTTEXT,

    /**
     * 主播麦位下麦
     */
    @SerializedName("informAppDownMic")
    INFORM_APP_DOWN_MIC,

    /**
     * 发送弹幕信息
     */
    @SerializedName("informAppSendMessage")
    INFORM_APP_SEND_MESSAGE,

    /**
     * 获取用户信息
     */
    @SerializedName("informAppGetUserInfo")
    INFORM_APP_GET_USERINFO,

    /**
     * 弹出用户资料
     */
    @SerializedName("informAppShowUserPanel")
    INFORM_APP_SHOW_USER_PANEL,

    /**
     * 获取系统音量
     */
    @SerializedName("informAppGetSystemVolume")
    INFORM_APP_GET_SYSTEM_VOLUME,

    /**
     * 设置系统音量
     */
    @SerializedName("informAppSetSystemVolume")
    INFORM_APP_SET_SYSTEM_VOLUME,

    /**
     * 获取伴奏音量
     */
    @SerializedName("informAppGetAccompVolume")
    INFORM_APP_GET_ACCOMP_VOLUME,

    /**
     * 设置伴奏音量
     */
    @SerializedName("informAppSetAccompVolume")
    INFORM_APP_SET_ACCOMP_VOLUME,

    /**
     * 获取麦克风音量
     */
    @SerializedName("informAppGetMicVolume")
    INFORM_APP_GET_MIC_VOLUME,

    /**
     * 设置麦克风音量
     */
    @SerializedName("informAppSetMicVolume")
    INFORM_APP_SET_MIC_VOLUME,

    /**
     * 检测耳机是否插入
     */
    @SerializedName("informAppCheckHeadsetInserted")
    INFORM_APP_CHECK_HEADSET_INSERTED,

    /**
     * 返回上一页
     */
    @SerializedName("informAppGoBackPage")
    INFORM_APP_GO_BACK_PAGE,

    /**
     * 添加点歌
     */
    @SerializedName("informAppAddSong")
    INFORM_APP_ADD_SONG,

    /**
     * 播放音频
     */
    @SerializedName("informAppPlayAudio")
    INFORM_APP_PLAY_AUDIO,

    /**
     * 停止播放音频
     */
    @SerializedName("informAppStopAudio")
    INFORM_APP_STOP_AUDIO,

    /**
     * 检测是否支持音频
     */
    @SerializedName("informAppSupportAudio")
    INFORM_APP_SUPPORT_AUDIO,

    /**
     * 游戏中同步时间
     */
    @SerializedName("informAppSyncGameTime")
    INFORM_APP_SYNC_GAME_TIME,

    /**
     * 超时下麦
     */
    @SerializedName("informAppTimeOutMicDown")
    INFORM_APP_TIMEOUT_MICDOWN,

    /**
     * 手势事件信息
     */
    @SerializedName("informAppGestureEvent")
    INFORM_APP_GESTURE_EVENT,

    /**
     * 游戏需要发起主动连麦
     */
    @SerializedName("informAppJoinMic")
    INFORM_APP_JOIN_MIC,

    /**
     * 接受连麦
     */
    @SerializedName("informAppAcceptJoinMic")
    INFORM_APP_ACCEPT_JOIN_MIC,

    /**
     * 拒绝连麦
     */
    @SerializedName("informAppRejectJoinMic")
    INFORM_APP_REJECT_JOIN_MIC,

    /**
     * 游戏需要下麦
     */
    @SerializedName("informAppLeaveMic")
    INFORM_APP_LEAVE_MIC,

    /**
     * 录音准备完毕时通知
     */
    @SerializedName("informAppNotifyWhenRecorderReady")
    INFORM_APP_NOTIFY_WHEN_RECORDER_READY,
}
