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
    suspend fun run() {
        with(call) {
            when (informType()) {
                InformAppType.INFORM_APP_LOADWEB_FINISH -> {
                    impl.handleLoadWebFinish(flag())
                }

                InformAppType.INFORM_APP_GET_SYSTEM_VOLUME -> {
                    impl.sendMessage(SystemVolumeBuilder(impl))
                }

                InformAppType.INFORM_APP_SET_SYSTEM_VOLUME -> {
                    volume()?.let { impl.audioManager().setSystemVolume(it) }
                }

                InformAppType.INFORM_APP_GET_ACCOMP_VOLUME -> {
                    impl.sendMessage(AccompVolumeBuilder(impl))
                }

                InformAppType.INFORM_APP_SET_ACCOMP_VOLUME -> {
                    volume()?.let { impl.micController().setAccompVolume(it) }
                }

                InformAppType.INFORM_APP_GET_MIC_VOLUME -> {
                    impl.sendMessage(MicVolumeMessage(impl))
                }

                InformAppType.INFORM_APP_SET_MIC_VOLUME -> {
                    volume()?.let { impl.micController().setMicVolume(it) }
                }

                InformAppType.INFORM_APP_CHECK_HEADSET_INSERTED -> {
                    impl.sendHeadsetState(KAudio.isHeadSetOn())
                }

                InformAppType.INFORM_APP_START_SPEECH -> {
                    impl.startSpeech()
                }

                InformAppType.INFORM_APP_STOP_SPEECH -> {
                    impl.stopSpeech()
                }

                InformAppType.INFORM_APP_INPUT_TEXT -> {
                    impl.webEvents().send(
                        InputTextEvent(content() ?: "")
                    )
                }

                InformAppType.INFORM_APP_CANCEL_INPUTTEXT -> {
                    impl.webEvents().send(
                        CancelInputTextEvent
                    )
                }

                InformAppType.INFORM_APP_DOWN_MIC -> {
                    impl.webEvents().send(DownMicEvent(micData()))
                }

                InformAppType.INFORM_APP_HTTP_REQUEST -> {
                    val url = url() ?: ""
                    val body = content() ?: ""
                    val encrypt = isEncrypted()
                    val resp = impl.httpClient().request(
                        url,
                        RequestBodyFactory.create(body.toByteArray()),
                        encrypt,
                    )
                    if (needResponse()) {
                        // A failed request or unreadable body is reported as a network error payload
                        resp.mapCatching { JsCallCodec.decode(it) }
                            .getOrDefault("{\"o\":1,\"m\":\"网络异常\"}")
                            .let { impl.sendMessage(HttpResponseMessage(url, it ?: "")) }
                    }
                }

                InformAppType.INFORM_APP_SHOW_USER_PANEL -> {
                    uid()?.takeIf { it.isNotEmpty() && it != "0" }?.let {
                        impl.webEvents().send(UserPanelEvent(it))
                    }
                }

                InformAppType.INFORM_APP_GET_USERINFO -> {
                    val userId = uid()?.toLongOrNull() ?: return@with
                    impl.userRepository().getUserInfo(userId)?.let { userInfo ->
                        impl.sendMessage(UserInfoResponseMessage(impl.buildUserInfo(UserInfoFields(userInfo, impl))))
                    }
                }

                InformAppType.INFORM_APP_SEND_MESSAGE -> {
                    content()?.let { msg ->
                        val ids = uids()?.takeIf { it != "0" }?.split(",")?.mapNotNull {
                            it.toLongOrNull()
                        } ?: emptyList()
                        impl.micController().sendChatMessage(msg, ids, flag())
                    }
                }

                InformAppType.INFORM_APP_GO_BACK_PAGE -> {
                    impl.webEvents().send(GoBackPageEvent(backParam()))
                }

                InformAppType.INFORM_APP_ADD_SONG -> {
                    impl.addSong(songId(), songParams())
                }

                InformAppType.INFORM_APP_SYNC_GAME_TIME -> {
                    impl.syncGameTime(timeType(), gameTime())
                }

                InformAppType.INFORM_APP_SUPPORT_AUDIO -> {
                    impl.sendMessage(SupportAudioMessage)
                }

                InformAppType.INFORM_APP_PLAY_AUDIO -> {
                    impl.playAudio(
                        url(),
                        startTime(),
                        duration(),
                        volume() ?: 1f,
                        speed(),
                        track(),
                        loop(),
                    )
                }

                InformAppType.INFORM_APP_STOP_AUDIO -> {
                    impl.stopAudio(
                        url(),
                        track(),
                    )
                }

                InformAppType.INFORM_APP_GESTURE_EVENT -> {
                    gesture() ?: return@with
                    gestureIndex() ?: return@with
                    impl.webEvents().send(GestureEvent(gesture(), gestureIndex()))
                }

                InformAppType.INFORM_APP_JOIN_MIC -> {
                    if (impl.currentSong() is LiveSong) {
                        impl.awaitMicEvent(AccountManager.currentUserId(), InformAppType.INFORM_APP_JOIN_MIC)
                        impl.webEvents().send(JoinMicEvent)
                    }
                }

                InformAppType.INFORM_APP_ACCEPT_JOIN_MIC -> {
                    val userId = (applyUid() ?: fromUid())?.toLongOrNull() ?: return@with
                    impl.awaitMicEvent(userId, InformAppType.INFORM_APP_ACCEPT_JOIN_MIC)
                    impl.micController().acceptJoinMic(userId)
                }

                InformAppType.INFORM_APP_REJECT_JOIN_MIC -> {
                    val userId = (applyUid() ?: fromUid())?.toLongOrNull() ?: return@with
                    impl.awaitMicEvent(userId, InformAppType.INFORM_APP_REJECT_JOIN_MIC)
                    impl.micController().removeFromMic(userId)
                }

                InformAppType.INFORM_APP_LEAVE_MIC -> {
                    val userId = (leaveUid() ?: uid())?.toLongOrNull() ?: return@with
                    impl.awaitMicEvent(userId, InformAppType.INFORM_APP_LEAVE_MIC)
                    impl.micController().removeFromMic(userId)
                }

                InformAppType.INFORM_APP_NOTIFY_WHEN_RECORDER_READY -> {
                    impl.notifyRecorderReady()
                }

                else -> {
                    AppLog.logMessage { "unhandled js call: $call" }
                }
            }
        }
    }
}

/** Runs the page's call on the manager. */
internal suspend fun JsCall.handle(impl: AIQAManagerImpl) = InformHandler(this, impl).run()

// The JsCall fields under the names the handler reads them by.
private fun JsCall.informType() = method
private fun JsCall.flag() = syncTime
private fun JsCall.volume() = volume
private fun JsCall.content() = data
private fun JsCall.micData() = data
private fun JsCall.url() = url
private fun JsCall.isEncrypted() = isEncrypt
private fun JsCall.needResponse() = needCallBack
private fun JsCall.uid() = userId
private fun JsCall.uids() = userIds
private fun JsCall.backParam() = animation
private fun JsCall.songId() = songId
private fun JsCall.songParams() = songType
private fun JsCall.timeType() = type
private fun JsCall.gameTime() = time
private fun JsCall.startTime() = st
private fun JsCall.duration() = dur
private fun JsCall.speed() = fadeIn
private fun JsCall.track() = fadeOut
private fun JsCall.loop() = mixToRemote
private fun JsCall.gesture() = event
private fun JsCall.gestureIndex() = open
private fun JsCall.applyUid() = requestUserId
private fun JsCall.fromUid() = opUserId
private fun JsCall.leaveUid() = leaveUserId
