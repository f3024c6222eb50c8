/*
 * Runs repository code under Robolectric against the local ApiServer, which is started before each
 * test. The tests cover the states of a resource download, member info with a time-of-day figure
 * card, blacklist replies and the FigureShow1 time-range rules. setUp must run first, because
 * resource urls are built from the server base and downloads need the app's files directory.
 */
package com.app.hero.repository

import apiserver.ApiServer
import app.misc.model.DownloadRepository
import app.misc.model.DownloadRepository.DownloadResult
import com.app.hero.model.RemoteResource
import com.app.hero.ui.page.live.FigureShow1
import com.app.hero.ui.page.live.RoomMemberInfoRepository
import dao.DownloadDao
import i8.LiveBottomSheetRepository
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import network.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.StoragePaths
import z8.UserRelationRepository

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private lateinit var base: String

    @Before
    fun setUp() {
        // The server's base url, used to build resource urls.
        base = ApiServer.start()
        StoragePaths.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun downloadNewOldUpdateError() = runBlocking {
        // The dao has to be set before the first load.
        val repo = DownloadRepository().apply { downloadDao = DownloadDao(RuntimeEnvironment.getApplication()) }
        ApiServer.route("/res/test.bin") { "v1".toByteArray() }
        val v1 = RemoteResource("$base/res/test.bin", "test", 1)
        // The first load of a resource is New, and loading the same version again is Old.
        val new = repo.loadResource(v1)
        assertTrue(new is DownloadResult.New)
        assertEquals("v1", File((new as DownloadResult.New).file).readText())
        assertTrue(repo.loadResource(v1) is DownloadResult.Old)

        ApiServer.route("/res/test.bin") { "v2".toByteArray() }
        // A higher version of the same url downloads again and is reported as Update, with the new
        // content.
        val update = repo.loadResource(v1.copy(version = 2))
        assertTrue(update is DownloadResult.Update)
        assertEquals("v2", File((update as DownloadResult.Update).file).readText())
        // Re-downloaded to an identical record (file lost, same version): Old.
        File(update.file).delete()
        assertTrue(repo.loadResource(v1.copy(version = 2)) is DownloadResult.Old)

        // An unrouted path fails: loadResource reports Error and loadRemoteResource gives null.
        assertTrue(repo.loadResource(RemoteResource("$base/res/missing.bin", "missing", 1)) is DownloadResult.Error)
        assertNull(repo.loadRemoteResource(RemoteResource("$base/res/missing.bin")))
        repo.downloadDao.close()
    }

    @Test
    fun memberInfoWithTimeOfDayCard() = runBlocking {
        val repo = RoomMemberInfoRepository()
        // The member's night slot runs 20:00-05:59; pin the local clock to 22:xx, then to 12:xx.
        atLocalHour(22) {
            // forceNetwork true, so this reply comes from the server.
            val info = repo.getRoomMemberInfo(7, "2001", "1001", true).first()
            assertEquals("1001", info.userId)
            assertEquals("Ayla", info.userName)
            assertFalse(info.isAttention())
            val card = info.resolve()!!
            assertEquals("/figure/1001_night.png", card.imageUrl)
            assertEquals("/figure/1001_night.webp" to 3, card.dynamicImgUrl to card.showType)
        }
        atLocalHour(12) {
            val card = repo.getRoomMemberInfo(7, "2001", "1001", true).first().resolve()!!
            assertEquals(listOf("/figure/1001_day.png", "/figure/1001_day.webp", 1, 2),
                listOf(card.imageUrl, card.dynamicImgUrl, card.dynamicImgType, card.showType))
        }
        // A kept reply is reused until forceNetwork asks the server again (as after a follow).
        val follow = LiveBottomSheetRepository()
        follow.setAttention("2001", "1001", true).first()
        assertFalse(repo.getRoomMemberInfo(7, "2001", "1001", null).first().isAttention())
        assertTrue(repo.getRoomMemberInfo(7, "2001", "1001", true).first().isAttention())
        // Unfollows, so the follow state is back as it started for the checks that follow.
        follow.setAttention("2001", "1001", false).first()
        // A member without figure data has no card; an unknown member is an API error.
        assertNull(repo.getRoomMemberInfo(7, "2001", "1002", null).first().resolve())
        val error = runCatching { repo.getRoomMemberInfo(7, "2001", "9", null).first() }.exceptionOrNull()
        // An unknown member surfaces as an ApiException with code 3.
        assertEquals(3, (error as ApiException).code)
    }

    @Test
    fun blacklistAnswers() = runBlocking {
        val repo = UserRelationRepository()
        assertEquals("Added to blacklist", repo.addBlacklist("2001", "1002").first().message)
        assertEquals("Removed from blacklist", repo.delBlacklist("2001", "1002").first().message)
    }

    @Test
    fun timeRangeRules() {
        // A range that crosses midnight holds 23:30 and 01:00, and includes its 02:00 end.
        val night = FigureShow1(null, "22:00", "02:00")
        assertTrue(night.contains(23, 30) && night.contains(1, 0) && night.contains(2, 0))
        assertFalse(night.contains(12, 0))
        val day = FigureShow1(null, "09:00", "17:30")
        // Both ends are inclusive: 17:30 is in and 17:31 is out.
        assertTrue(day.contains(9, 0) && day.contains(17, 30))
        assertFalse(day.contains(17, 31))
        // With a null start, 03:00 still counts as inside a range ending at 10:00.
        assertTrue(FigureShow1(null, null, "10:00").contains(3, 0))
        // A start written without a colon still gives a range that holds 00:15, with a 00:30 end.
        assertTrue(FigureShow1(null, "0900", "00:30").contains(0, 15))
    }

    /**
     * Sets the default time zone so the local hour equals hour. With UTC hour 3 and hour 22: (22 -
     * 3 + 36) % 24 - 12 = -5, giving GMT-05:00, where it is 22:xx on the day before. Offsets stay
     * within -12..+11.
     */
    private inline fun atLocalHour(hour: Int, block: () -> Unit) {
        val saved = TimeZone.getDefault()
        val utcHour = (System.currentTimeMillis() / 3_600_000 % 24).toInt()
        val offset = (hour - utcHour + 36) % 24 - 12
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format(offset)))
        try {
            block()
        } finally {
            // The zone is restored even when an assertion in block fails.
            TimeZone.setDefault(saved)
        }
    }
}
