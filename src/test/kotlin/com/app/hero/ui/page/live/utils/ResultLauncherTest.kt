/*
 * Checks under Robolectric that ResultLauncherFragment, given the StartActivityForResult contract,
 * starts the requested intent from a FragmentActivity. It then checks that the fragment passes the
 * returned ActivityResult to the callback and is gone from the fragment manager afterwards.
 */
package com.app.hero.ui.page.live.utils

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResultLauncherTest {
    @Test
    fun hostsOneRequestAndHandsBackItsResult() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var result: ActivityResult? = null
        ResultLauncherFragment(ActivityResultContracts.StartActivityForResult())
            .launch(activity.supportFragmentManager, Intent("pick.song")) { result = it }
        // Runs queued main-thread work so the launch has happened before the started request is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("pick.song", request.intent.action)
        // Feeds a result back for the same intent, as the system would when the started activity
        // returns.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("songId", 7))
        shadowOf(Looper.getMainLooper()).idle()

        // The !! fails the test if the callback never ran.
        assertEquals(7, result!!.data!!.getIntExtra("songId", 0))
        // The host leaves once the result is handed back.
        assertNull(activity.supportFragmentManager.findFragmentByTag("UniversalResultLauncher"))
    }
}
