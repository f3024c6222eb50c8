/*
 * Converts live-room models into the entity, record, message and song types used elsewhere, using
 * extension functions on each source type. Each mapper builds a fresh target object and copies
 * fields across, filling nulls with fixed defaults and turning booleans into 1/0 flags. withRecord
 * and toRoomEntity work as a pair: toRoomEntity stores a room's name, cover and background in a
 * RoomRecord, and withRecord reads them back. toSongEntity calls toRoomSongItem for room songs.
 * The ResourceStore helpers resolve local file and folder paths for downloaded animation, icon and
 * effect resources.
 */
package com.app.hero.ui.page.live

import records.RoomRecord
import effect.AnimFrameCache
import effect.GiftAnim
import resource.ResourcePaths
import resource.ResourceStore
import com.app.hero.model.ExpressionContent
import com.app.hero.model.GiftContent
import com.app.hero.model.GsonHolder
import com.app.hero.model.LiveSong
import com.app.hero.model.MixedContent
import com.app.hero.model.TextContent
import com.app.hero.ui.page.live.song.SongAIQA
import com.app.hero.ui.page.live.utils.GiftEffectInfo
import com.app.hero.ui.page.live.utils.KaraokeGift
import com.app.hero.ui.page.live.utils.LiveGift
import com.app.hero.ui.page.live.utils.RoomSong
import question.QuestionSong
import chat.MessageMeta
import seat.MicSeat
import entity.ChatMessageEntity
import entity.GiftMessageEntity
import entity.ItemList
import entity.RoomUserEntity
import entity.SongEntity
import entity.SongItem
import message.MessageExtraEntity
import session.SessionManager
import mic.SeatInfoEntity
import util.ScopeLaunchers
import env.AppEnv
import kotlin.math.roundToInt

object RoomEntityMapper {

    //用本地房间记录更新名称、封面和背景
    fun RoomInfo.withRecord(entity: RoomRecord): RoomInfo {
        // The background url comes from smallPic and its id from startTime (0 when absent);
        // toRoomEntity writes them back in the same places. Other decorate fields are kept through
        // copy.
        val decorate = entity.smallPic?.let { bgUrl ->
            val roomBg = RoomBgInfo(bgUrl, entity.startTime ?: 0)
            this.decorate?.copy(roomBg = roomBg) ?: RoomDecorate(roomBg = roomBg)
        }
        return copy(
            roomId = entity.id,
            roomName = entity.name,
            roomCover = entity.bigPic,
            localRoomName = entity.name,
            localRoomCover = entity.bigPic,
            decorate = decorate,
        )
    }

    /**
     * has_sing_url becomes 1 when hasSingUrl is true and 0 otherwise.
     */
    fun QuestionSong.toSongAIQA() = SongAIQA(
        songId = this.songId,
        songName = this.songName,
        singers = this.singer,
        icon = this.icon,
        webZipUrl = this.questionWebZipUrl,
        webHomeLinkUrl = this.questionVersion,
        mp3PathOrUrl = this.mp3PathOrUrl,
        lyricsPathOrUrl = this.lyricsVersion,
        albumImgUrl = this.albumImgUrl,
        lyricsAddress = this.lyricsAddress,
        company = this.company,
        has_sing_url = if (this.hasSingUrl) 1 else 0,
    )

    /**
     * A null gift id stays null, a null count becomes "1", and the null numeric fields fall back
     * to 0.
     */
    fun LiveGift.toSongMsg(): GiftMessageEntity {
        val songMsg = GiftMessageEntity()
        songMsg.setGiftId(this.giftId?.toString())
        songMsg.setGiftCount(this.giftCount?.toString() ?: "1")
        songMsg.setToUserId(this.toUserId.toString())
        songMsg.setComboCount(this.comboCount?: 0)
        songMsg.setGiftType(this.giftType?: 0)
        songMsg.setGiftName(this.giftName)
        songMsg.setEffectType(this.effectType?: 0)
        songMsg.setGiftIcon(this.giftIcon)
        songMsg.giftLevel = this.giftLevel?: 0
        songMsg.effectLevel = this.effectLevel?: 0
        songMsg.extra = this.extra
        return songMsg
    }

    /**
     * The receiver is cast to KaraokeGift, so calling this on any other LiveGift throws
     * ClassCastException. Inside run, `this` is the KaraokeGift view and `this@toKaraokeSongMsg`
     * is the same object seen as LiveGift.
     */
    fun LiveGift.toKaraokeSongMsg(): GiftMessageEntity {
        return GiftMessageEntity().apply {
            (this@toKaraokeSongMsg as KaraokeGift).run {
                setGiftId(this@toKaraokeSongMsg.giftId?.toString())
                setGiftCount(this@toKaraokeSongMsg.giftCount?.toString() ?: "1")
                setGiftIcon(this@toKaraokeSongMsg.giftIcon)
                setOffset(this@toKaraokeSongMsg.offset)
                setBeat0(this.beat0)
                setBeat1(this.beat1)
                beatMode = this.beatType
                // judgeLine is parsed from the JSON string only when one is present; otherwise it
                // is null.
                judgeLine = this.judgeLineJson?.let{GsonHolder.toJsonObject(it)}
            }
        }
    }

    /**
     * The seat id is stored as a string; the other seat fields are copied unchanged.
     */
    fun MicSeat.toSeatInfo() = SeatInfoEntity().apply {
        setSeatId(this@toSeatInfo.seatId.toString())
        userId = this@toSeatInfo.userId
        userName = this@toSeatInfo.userName
        userAvatar = this@toSeatInfo.userAvatar
        micStatus = this@toSeatInfo.micStatus
        muteStatus = this@toSeatInfo.muteStatus
        seatType = this@toSeatInfo.seatType
    }

    fun RoomInfo.toRoomInfoEntity(): ItemList =
        ItemList().also {
        it.roomId = this.roomId.toString()
        it.roomName = this.roomName
        it.roomCover = this.roomCover
        it.roomNotice = this.roomNotice
        it.roomLevel = this.levelInfo.level
        it.ownerId = this.ownerId
        // title and coverUrl repeat roomName and roomCover, so readers of either field get the
        // same values.
        it.title = this.roomName
        it.coverUrl = this.roomCover
        it.ownerName = this.ownerName
        // Each mic user is copied into a new RoomUserEntity in the same order, with a null
        // micStatus written as 0.
        it.micUsers = ArrayList<RoomUserEntity>().apply {
            this@toRoomInfoEntity.micUsers.forEach { user ->
                this.add(RoomUserEntity().apply {
                    this.setUserId(user.userId)
                    this.setUserName(user.userName)
                    this.setUserAvatar(user.userAvatar)
                    this.setMicIndex(user.micIndex)
                    this.micStatus = user.micStatus?:0
                })
            }
        }
        it.onlineCount = this.onlineCount
        it.category = this.category
        it.roomTag = this.roomTag
        //替换分享文案中的房间名和房间号占位符
        it.shareText = this.shareTemplate?.replace("\$room_name\$", roomName)?.replace(
            "\$room_id\$", roomId.toString())
        it.roomTheme = this.roomTheme
        it.hotValue = this.hotValue
        it.roomMode = this.roomModeInfo.value
        it.micCount = this.micCount
        it.seatMode = this.seatModeInfo.value
        it.roomScore = this.roomScore
        it.roomDesc = this.roomDesc
        it.micFlags = this.micFlags
        // Volume is rounded to the nearest integer, with halves rounding up, so 62.5 becomes 63.
        it.roomVolume = this.roomVolume.roundToInt()
        // The ItemList flags are inverted from the switch: 1 means the animation is enabled.
        it.giftAnimEnabled = if (this.aniSwitch.isGiftOff) 0 else 1
        it.carAnimEnabled = if (this.aniSwitch.isCarOff) 0 else 1
        it.userName = this.userName
        it.appChannel = AppEnv.channel
        it.vipLevel = this.vipLevel
        it.followed = if (this.isFollowed) 1 else 0
        it.ownerAvatar = this.ownerAvatar
        it.autoJumpMic = this.autoJumpMic
        // The lambda parameter is ignored, so `it` inside still refers to the ItemList. A null or
        // empty playData leaves the ItemList value untouched.
        this.playData?.takeIf{it.isNotEmpty()}?.let { _ ->
            it.playData = this.playData
        }
        it.welcomeText = this.welcomeText
        it.roomNumber = this.roomNumber
        it.familyId = this.familyId
        // A missing family level is stored as -1.
        it.familyLevel = this.familyLevel?:-1
        it.roomLanguage = this.roomLanguage
        it.roomTags = ScopeLaunchers.convert(this.roomTags)
        it.chatColor = this.chatColor
        // A room counts as locked only when lockState is exactly 1, and as a game room only when
        // roomKind is exactly 2; null counts as 0.
        it.locked = (this.lockState?:0)==1
        it.gameRoom = (this.roomKind?:0)==2
        it.gameRule = this.gameRule
        it.themeId = this.themeId
        it.themeUrl = this.themeUrl
        it.themeColor = this.themeColor
    }

    fun LiveSong.toSongEntity(): SongEntity {
        return SongEntity().apply {
            setQueueId(this@toSongEntity.queueId)
            setSongId(this@toSongEntity.songId)
            setSongName(this@toSongEntity.songName)
            setMediaType(this@toSongEntity.mediaType)
            setUserId(this@toSongEntity.userId)
            // Only RoomSong carries the detailed fields, so other LiveSong types get no songItem.
            if(this@toSongEntity is RoomSong) {
                songItem = this@toSongEntity.toRoomSongItem()
            }
        }
    }

    fun RoomInfo.toRoomEntity(): RoomRecord {
        return RoomRecord(
            id = this.roomId,
            name = this.roomName,
            bigPic = this.roomCover,
            smallPic = decorate?.roomBg?.url,
            startTime = decorate?.roomBg?.id,
            )
    }

    /**
     * The singer name and avatar come from the session for the current user, not from the song.
     */
    fun SongAIQA.toAiqaSong(): SongItem {

        val userId = SessionManager.getInstance().getCurrentUserId()
        return SongItem(
            songId = this.songId,
            singmode = this.singMode,
            SongMD5 = "",
            singAliasName = SessionManager.getInstance().getUserName(userId),
            singPic = SessionManager.getInstance().getUserAvatar(userId),
            songName = this.songName,
            callName = this.mediaType,
            callPic = null,
            callId = 0,
            callModeFlag = this.callModeFlag,
            songVolumeLevel = this.volumeLevel,
            recommand = "",
        ).apply {
            lyricType = this@toAiqaSong.lyricType
            difficulty = this@toAiqaSong.difficulty
            keyShift = this@toAiqaSong.keyShift
            // Unparsable or missing scores become 0.0; for example, "87.5" gives 87.5 and "abc"
            // gives 0.0.
            score = this@toAiqaSong.scoreText?.toDoubleOrNull()?:0.0
            // Every item built here is marked as an AIQA queue entry, whatever the source song.
            singType = SongItem.QueueSingType.QueueSingType_AIQA.value
            recordId = this@toAiqaSong.recordId
        }
    }

    fun RoomSong.toRoomSongItem(): SongItem {

        return SongItem().apply {
            setSongId(this@toRoomSongItem.songId)
            setSingMode(this@toRoomSongItem.singMode)
            volumeLevel = this@toRoomSongItem.volumeLevel
            setSongName(this@toRoomSongItem.songName)
            setUserName(this@toRoomSongItem.userName)
            setUserAvatar(this@toRoomSongItem.userAvatar)
            singer = this@toRoomSongItem.singer
            cover = this@toRoomSongItem.cover
            duration = this@toRoomSongItem.duration?:0
            chorus = this@toRoomSongItem.chorus?:false
            // Media type 5 is written as 2; every other value passes through unchanged.
            setMediaType((if (this@toRoomSongItem.mediaType == 5) 2 else this@toRoomSongItem.mediaType))
            singType = this@toRoomSongItem.queueSingType.value
            setLyricUrl(this@toRoomSongItem.lyricUrl)
            setMp3Url(this@toRoomSongItem.mp3Url)
            setSingRole(this@toRoomSongItem.singRole.value)
            score = this@toRoomSongItem.score
            rank = this@toRoomSongItem.rank?:0
            accompanyUrl = this@toRoomSongItem.accompanyUrl
            originalUrl = this@toRoomSongItem.originalUrl
            midiUrl = this@toRoomSongItem.midiUrl
            // A missing track type defaults to stereo.
            trackType = this@toRoomSongItem.trackType?:SongItem.TrackType.SONGITEM_TRACK_TYPE_Stereo.value
            startTime = this@toRoomSongItem.startTime?:0
            endTime = this@toRoomSongItem.endTime?:0
            videoUrl = this@toRoomSongItem.videoUrl
            extraInfo = this@toRoomSongItem.extraInfo
            setUserId(this@toRoomSongItem.userId)
            setQueueId(this@toRoomSongItem.queueId)
            lyricType = this@toRoomSongItem.lyricType
            difficulty = this@toRoomSongItem.difficulty
            keyShift = this@toRoomSongItem.keyShift
            speed = this@toRoomSongItem.speed
            recordId = this@toRoomSongItem.recordId
        }
    }

    /**
     * Every effect message built here has msgType 4. Each frame id is resolved through
     * AnimFrameCache, and a null id passes null for that map.
     */
    fun GiftEffectInfo.toGiftEffectEntity() = GiftMessageEntity().apply {
        msgType = 4
        giftEffect = GiftAnim.Config().apply {
            setGiftId(this@toGiftEffectEntity.giftId?:0)
            setGrade(this@toGiftEffectEntity.grade?:0)
            setPrice(this@toGiftEffectEntity.price?.toDouble() ?:0.0)
            setLargeIndexUrlMap(this@toGiftEffectEntity.largeIndexFrameId?.toLargeAnimFrame())
            setSmallIndexUrlMap(this@toGiftEffectEntity.smallIndexFrameId?.toSmallAnimFrame())
            setLargeArrayUrlMap(this@toGiftEffectEntity.largeArrayFrameId?.toLargeAnimFrame())
            setSmallArrayUrlMap(this@toGiftEffectEntity.smallArrayFrameId?.toSmallAnimFrame())
        }
    }

    /**
     * Either half of the pair can be null: there is no chat message without content and no extra
     * without a source.
     */
    fun MessageMeta.toChatPair(): Pair<ChatMessageEntity?, MessageExtraEntity?> {
        val chatMessage = this.content?.let {
            ChatMessageEntity().apply {
                this@apply.setText(it.text)
                // The when has no else branch, so these three content kinds must cover every
                // content type for it to compile.
                this@apply.setType(
                    when (it) {
                        is ExpressionContent -> 2
                        is TextContent -> 1
                        is GiftContent -> 3
                    }
                )
                if(it is MixedContent) {
                    // The parts are copied into a new list, so later changes to the content's list
                    // do not reach the entity.
                    this@apply.setParts(ArrayList(it.parts))
                }
                else if(it is GiftContent) {
                    this@apply.gift = it.gift
                }
            }
        }
        val extra = this.source?.let {
            MessageExtraEntity().apply {
                this@apply.setUserName(it.userName)
                this@apply.setUserId(it.userId)
                // The source type is always 1 for messages mapped here.
                this@apply.setSourceType(1)
                this@apply.setAvatar(it.avatar)
                this@apply.setLevel(it.level)
                // The extra repeats the chat text and holds the same entity. Both are null when
                // there is no content.
                this@apply.setMessageText(chatMessage?.getText())
                this@apply.setChatMessage(chatMessage)
            }
        }
        return Pair(chatMessage, extra)
    }

    /**
     * Like the other path helpers, this returns an empty string when the url is null.
     */
    fun ResourceStore.animPath(url: String?): String =
        url?.let { localPathOf(it) } ?: ""

    fun ResourceStore.animDir(): String =
        dirOf(ResourcePaths.animFolder)

    fun ResourceStore.carAnimPath(url: String?): String =
        url?.let { localPathOf(it) } ?: ""

    fun ResourceStore.carAnimDir(): String =
        dirOf("/car_animation")

    fun ResourceStore.giftIconPath(url: String?): String =
        url?.let { localPathOf(it) } ?: ""

    fun ResourceStore.giftIconDir(): String =
        dirOf("/gift_icon")

    /**
     * Effects resolve to their unzipped location, unlike the other helpers, which use the
     * downloaded file path.
     */
    fun ResourceStore.effectPath(url: String?): String =
        url?.let { unzipPathOf(it) } ?: ""

    fun ResourceStore.effectDir(): String =
        dirOf(ResourcePaths.effectFolder)

    fun ResourceStore.titleAnimPath(url: String?): String =
        url?.let { localPathOf(it) } ?: ""

    fun ResourceStore.titleAnimDir(): String =
        dirOf("/title_anim")

    /**
     * Resolves a frame id through the shared AnimFrameCache instance.
     */
    private fun Int.toLargeAnimFrame() =
        AnimFrameCache.getInstance().largeFrame(this)

    private fun Int.toSmallAnimFrame() =
        AnimFrameCache.getInstance().smallFrame(this)
}
