/*
 * Checks the RoomEntityMapper conversions between the API's room and song models and their stored
 * entity forms, under Robolectric. setUp runs before each test: it initialises AppEnv and
 * StoragePaths with the application and then signs in a session user. The AIQA song conversion
 * reads that user back. Each test builds its input directly, runs one mapper extension and asserts
 * the result field by field.
 */
package com.app.hero.ui.page.live

import com.app.hero.model.GsonHolder
import com.app.hero.model.SongRole
import com.app.hero.ui.page.live.RoomEntityMapper.toAiqaSong
import com.app.hero.ui.page.live.RoomEntityMapper.toRoomEntity
import com.app.hero.ui.page.live.RoomEntityMapper.toRoomInfoEntity
import com.app.hero.ui.page.live.RoomEntityMapper.toSongEntity
import com.app.hero.ui.page.live.RoomEntityMapper.withRecord
import com.app.hero.ui.page.live.song.SongAIQA
import com.app.hero.ui.page.live.utils.RoomSong
import entity.SongItem
import env.AppEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import records.RoomRecord
import records.RoomRecordStore
import session.SessionManager
import storage.StoragePaths

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppEnv.init(app)
        StoragePaths.init(app)
        // The display name given here is what toAiqaSong is expected to copy into singAliasName.
        SessionManager.getInstance().signIn("u1", "key-u1", "Ann", "ann.png")
    }

    @Test
    fun roomInfoEntityFillsShareTextAndInvertsAnimationFlags() {
        // Room info as the API sends it; the switch keys come through SerializedName.
        val info = GsonHolder.gson().fromJson(
            """{"roomId":42,"roomName":"Night","shareTemplate":"Sing in ${'$'}room_name${'$'} #${'$'}room_id${'$'}",
               "aniSwitch":{"room_gift":0,"room_car":1},"roomVolume":2.5,"lockState":1}""",
            RoomInfo::class.java,
        )
        // The template's room-name and room-id placeholders are replaced, so "Night" and 42 give
        // "Sing in Night #42".
        val entity = info.toRoomInfoEntity()
        assertEquals("Sing in Night #42", entity.shareText)
        assertEquals(0, entity.giftAnimEnabled)
        assertEquals(1, entity.carAnimEnabled)
        // A roomVolume of 2.5 is expected as 3, so the mapper rounds rather than truncates.
        assertEquals(3, entity.roomVolume)
        assertEquals(true, entity.locked)
        // familyLevel is absent from the JSON and is expected to come out as -1.
        assertEquals(-1, entity.familyLevel)
        // A null template leaves shareText null instead of producing text.
        assertNull(RoomInfo(shareTemplate = null).toRoomInfoEntity().shareText)
    }

    @Test
    fun withRecordThenToRoomEntityGivesTheRecordBack() {
        val record = RoomRecord(id = 7, name = "Local", bigPic = "big.png", smallPic = "bg.png", startTime = 3)
        RoomRecordStore.save(record)
        val info = RoomInfo(roomId = 7, roomName = "Remote", decorate = RoomDecorate(stageBgId = 5))
            .withRecord(RoomRecordStore.find(7)!!)
        assertEquals("Local", info.roomName)
        assertEquals("big.png", info.localRoomCover)
        // The record's smallPic and startTime become the background, while stageBgId 5 from the
        // remote decoration is kept.
        assertEquals(RoomDecorate(RoomBgInfo("bg.png", 3), stageBgId = 5), info.decorate)
        // toRoomEntity rebuilds a record equal to the saved one, so withRecord followed by
        // toRoomEntity gives the record back.
        assertEquals(record, info.toRoomEntity())
        // A record without a background drops the room's decoration.
        assertNull(info.withRecord(record.copy(smallPic = null)).decorate)
    }

    @Test
    fun songsMapToSongItems() {
        val song = RoomSong(queueId = 9, songId = "s1", songName = "Song", mediaType = 5, userId = "u2",
            singRole = SongRole.Chorus, duration = null, score = 88.0)
        val entity = song.toSongEntity()
        val item = entity.songItem!!
        assertEquals(9L, entity.queueId)
        // mediaType 5 on the RoomSong is expected as 2 on the SongItem.
        assertEquals(2, item.mediaType)
        assertEquals(SongRole.Chorus.value, item.singRole)
        // A null duration becomes 0 on the item.
        assertEquals(0, item.duration)
        assertEquals(SongItem.TrackType.SONGITEM_TRACK_TYPE_Stereo.value, item.trackType)

        val aiqa = SongAIQA("q1", songName = "Quiz", scoreText = "87.5").toAiqaSong()
        assertEquals("Ann", aiqa.singAliasName)
        // scoreText "87.5" is parsed to the double 87.5, compared with zero tolerance.
        assertEquals(87.5, aiqa.score, 0.0)
        assertEquals(SongItem.QueueSingType.QueueSingType_AIQA.value, aiqa.singType)
        // An unparsable scoreText gives a score of 0.0 instead of throwing.
        assertEquals(0.0, SongAIQA("q2", scoreText = "abc").toAiqaSong().score, 0.0)
    }
}
