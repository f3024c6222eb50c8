/*
 * Carries out one call from the web page on the manager, chosen by the call's method type. Some
 * branches answer the page through sendMessage with a message or builder object. Others change
 * volume or mic state through the audio manager or the room controller, and others pass a
 * WebPageEvent through webEvents. Inside with(call), bare names such as volume, data and userId
 * are the call's properties, and the local userId declared in some branches hides the property of
 * the same name. A branch that lacks a field it needs returns from the with block and does nothing
 * more, and unknown method types are only logged.
 */
package com.app.hero.ui.page.live.utils

import logging.AppLog
import account.AccountManager
import com.app.hero.model.LiveSong
import com.app.hero.ui.page.live.utils.JsCallBridge.JsCall
import com.app.hero.ui.page.live.utils.WebPageEvent.Action.CancelInputTextEvent
import com.app.hero.ui.page.live.utils.WebPageEvent.Action.DownMicEvent
import com.app.hero.ui.page.live.utils.WebPageEvent.Action.GestureEvent
import com.app.hero.ui.page.live.utils.WebPageEvent.Action.GoBackPageEvent
import com.app.hero.ui.page.live.utils.WebPageEvent.Action.InputTextEvent
import com.app.hero.ui.page.live.utils.WebPageEvent.Action.JoinMicEvent
import com.app.hero.ui.page.live.utils.WebPageEvent.Action.UserPanelEvent
import com.welrafen.kaudio.KAudio
import logging.logMessage
import network.RequestBodyFactory

internal class InformHandler(
    private val call: JsCall,
    private val impl: AIQAManagerImpl
) {
    /**
     * The branches run one step after another. In the mic branches, the controller is told to act
     * only after awaitMicEvent has returned.
     */
    suspend fun run() {
        with(call) {
            when (method) {
                InformAppType.INFORM_APP_LOADWEB_FINISH -> {
                    impl.onWebLoadFinish(syncTime)
                }

                InformAppType.INFORM_APP_GET_SYSTEM_VOLUME -> {
                    impl.sendMessage(SystemVolumeBuilder(impl))
                }

                InformAppType.INFORM_APP_SET_SYSTEM_VOLUME -> {
                    // A set request without a volume is ignored, and the value is passed on with
                    // no range check here.
                    volume?.let { impl.audioManager().setSystemVolume(it) }
                }

                InformAppType.INFORM_APP_GET_ACCOMP_VOLUME -> {
                    impl.sendMessage(AccompVolumeBuilder(impl))
                }

                InformAppType.INFORM_APP_SET_ACCOMP_VOLUME -> {
                    volume?.let { impl.getLiveRoomController().setAccompVolume(it) }
                }

                InformAppType.INFORM_APP_GET_MIC_VOLUME -> {
                    impl.sendMessage(MicVolumeMessage(impl))
                }

                InformAppType.INFORM_APP_SET_MIC_VOLUME -> {
                    volume?.let { impl.getLiveRoomController().setMicVolume(it) }
                }

                InformAppType.INFORM_APP_CHECK_HEADSET_INSERTED -> {
                    impl.sendHeadsetState(KAudio.isHeadSetOn())
                }

                InformAppType.INFORM_APP_START_SPEECH -> {
                    impl.startSpeechRecognition()
                }

                InformAppType.INFORM_APP_STOP_SPEECH -> {
                    impl.stopSpeechRecognition()
                }

                InformAppType.INFORM_APP_INPUT_TEXT -> {
                    // Missing text becomes an empty string, so the input event is sent even then.
                    impl.webEvents().send(
                        InputTextEvent(data ?: "")
                    )
                }

                InformAppType.INFORM_APP_CANCEL_INPUTTEXT -> {
                    impl.webEvents().send(
                        CancelInputTextEvent
                    )
                }

                InformAppType.INFORM_APP_DOWN_MIC -> {
                    // Unlike the input text branch, data is passed on here as it is, null
                    // included.
                    impl.webEvents().send(DownMicEvent(data))
                }

                InformAppType.INFORM_APP_HTTP_REQUEST -> {
                    // A missing url or body becomes an empty string and the request is still made;
                    // the body is sent as the string's UTF-8 bytes.
                    val url = call.url ?: ""
                    val body = data ?: ""
                    val resp = impl.repository.request(
                        url,
                        RequestBodyFactory.create(body.toByteArray()),
                        isEncrypt,
                    )
                    // Without needCallBack the response is dropped, so the page hears nothing even
                    // on failure. If decode gives null, the message carries an empty string.
                    if (needCallBack) {
                        // A failed request or unreadable body is reported as a network error payload
                        resp.mapCatching { JsCallCodec.decode(it) }
                            .getOrDefault("{\"o\":1,\"m\":\"网络异常\"}")
                            .let { impl.sendMessage(HttpResponseMessage(url, it ?: "")) }
                    }
                }

                InformAppType.INFORM_APP_SHOW_USER_PANEL -> {
                    // An empty id or "0" sends no panel event; "123" sends one.
                    userId?.takeIf { it.isNotEmpty() && it != "0" }?.let {
                        impl.webEvents().send(UserPanelEvent(it))
                    }
                }

                InformAppType.INFORM_APP_GET_USERINFO -> {
                    // A missing or non-numeric id ends the branch, and a null result from
                    // getUserInfo sends nothing back.
                    val userId = call.userId?.toLongOrNull() ?: return@with
                    impl.liveUserManager.getUserInfo(userId)?.let { userInfo ->
                        impl.sendMessage(UserInfoResponseMessage(impl.buildJsonMessage(UserProfileMessage(userInfo, impl))))
                    }
                }

                InformAppType.INFORM_APP_SEND_MESSAGE -> {
                    // With no data, no chat message is sent.
                    data?.let { msg ->
                        val ids = userIds?.takeIf { it != "0" }?.split(",")?.mapNotNull {
                            it.toLongOrNull()
                        } ?: emptyList()
                        impl.getLiveRoomController().sendChatMessage(msg, ids, alert)
                    }
                }

                InformAppType.INFORM_APP_GO_BACK_PAGE -> {
                    impl.webEvents().send(GoBackPageEvent(animation))
                }

                InformAppType.INFORM_APP_ADD_SONG -> {
                    impl.openSongAIQA(songId, songType)
                }

                InformAppType.INFORM_APP_SYNC_GAME_TIME -> {
                    impl.syncTime(type, time)
                }

                InformAppType.INFORM_APP_SUPPORT_AUDIO -> {
                    impl.sendMessage(SupportAudioMessage)
                }

                InformAppType.INFORM_APP_PLAY_AUDIO -> {
                    // Volume defaults to 1f when absent; the other fields are passed on as they
                    // are.
                    impl.playAudio(
                        url,
                        st,
                        dur,
                        volume ?: 1f,
                        fadeIn,
                        fadeOut,
                        mixToRemote,
                    )
                }

                InformAppType.INFORM_APP_STOP_AUDIO -> {
                    impl.stopAudio(
                        url,
                        fadeOut,
                    )
                }

                InformAppType.INFORM_APP_GESTURE_EVENT -> {
                    // Both event and open must be present, or no gesture event is sent.
                    event ?: return@with
                    open ?: return@with
                    impl.webEvents().send(GestureEvent(event, open))
                }

                InformAppType.INFORM_APP_JOIN_MIC -> {
                    // Only acts when webRes is a LiveSong. It waits on awaitMicEvent for the
                    // current account before sending JoinMicEvent.
                    if (impl.webRes is LiveSong) {
                        impl.awaitMicEvent(AccountManager.currentUserId(), InformAppType.INFORM_APP_JOIN_MIC)
                        impl.webEvents().send(JoinMicEvent)
                    }
                }

                InformAppType.INFORM_APP_ACCEPT_JOIN_MIC -> {
                    // requestUserId wins over opUserId: "7" with "9" acts on 7. A non-null but
                    // non-numeric requestUserId ends the branch without trying opUserId.
                    val userId = (requestUserId ?: opUserId)?.toLongOrNull() ?: return@with
                    impl.awaitMicEvent(userId, InformAppType.INFORM_APP_ACCEPT_JOIN_MIC)
                    impl.getLiveRoomController().acceptJoinMic(userId)
                }

                InformAppType.INFORM_APP_REJECT_JOIN_MIC -> {
                    val userId = (requestUserId ?: opUserId)?.toLongOrNull() ?: return@with
                    impl.awaitMicEvent(userId, InformAppType.INFORM_APP_REJECT_JOIN_MIC)
                    // Rejecting goes through removeFromMic, the same call used for leaving.
                    impl.getLiveRoomController().removeFromMic(userId)
                }

                InformAppType.INFORM_APP_LEAVE_MIC -> {
                    // leaveUserId is tried first, then the call's own userId.
                    val userId = (leaveUserId ?: call.userId)?.toLongOrNull() ?: return@with
                    impl.awaitMicEvent(userId, InformAppType.INFORM_APP_LEAVE_MIC)
                    impl.getLiveRoomController().removeFromMic(userId)
                }

                InformAppType.INFORM_APP_NOTIFY_WHEN_RECORDER_READY -> {
                    impl.notifyRecorderReady()
                }

                else -> {
                    // The call's string form is logged and nothing else happens.
                    AppLog.logMessage { "unhandled js call: $call" }
                }
            }
        }
    }
}

/** Runs the page's call on the manager. */
internal suspend fun JsCall.handle(impl: AIQAManagerImpl) = InformHandler(this, impl).run()

