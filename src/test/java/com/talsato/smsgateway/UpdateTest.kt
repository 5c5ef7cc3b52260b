package com.talsato.smsgateway

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private lateinit var server: Server
    private val apk get() = File(server.data, "app/gateway-1.1.apk")

    @Before fun setUp() {
        resetSingletons()
        server = Server()
        online()
        ConfigStore(app).baseUrl = server.baseUrl
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After fun tearDown() = server.close()

    private fun offer(code: Int) = File(server.data, "app/latest.properties").let {
        it.writeText(it.readText().replace(Regex("version_code=\\d+"), "version_code=$code"))
    }

    /** MainActivity checks once on open; a newer build brings the dialog. */
    private fun openWithOffer(): Pair<MainActivity, AlertDialog> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor(what = "update dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        return a to ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun toastIs(res: Int, vararg args: Any) = ShadowToast.getTextOfLatestToast() == app.getString(res, *args)

    @Test
    fun aNewerBuildIsOfferedDownloadedCheckedAndInstalled() {
        val (a, dialog) = openWithOffer()
        val msg = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals("Version 1.1 is available.\n\nFaster sync and Arabic fixes.", msg)
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(what = "installer") { shadowOf(a).peekNextStartedActivity() != null }
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.talsato.smsgateway.fileprovider", install.data!!.authority)
        assertArrayEquals(apk.readBytes(), File(app.cacheDir, "updates/update.apk").readBytes())
    }

    @Test
    fun aDownloadThatDoesNotMatchItsHashIsNotInstalled() {
        val (a, dialog) = openWithOffer()
        apk.appendBytes(byteArrayOf(1, 2, 3))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(what = "verify toast") { toastIs(R.string.upd_verify_failed) }
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun theSameBuildIsUpToDateOnAManualCheck() {
        offer(1)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.btnCheckUpdate).performClick()
        waitFor(what = "up to date") { toastIs(R.string.upd_up_to_date, "1.0") }
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** GatewayApp's own 6-hourly check also runs once the network is up: let it finish first. */
    private fun periodicCheckDone() = waitFor(what = "periodic check") {
        WorkManager.getInstance(app).getWorkInfosByTag(UpdateCheckWorker::class.java.name).get().all {
            it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > System.currentTimeMillis() + 3_600_000
        }
    }

    @Test
    fun theWorkerNotifiesOfANewerBuildOnly() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        periodicCheckDone()
        app.getSystemService(NotificationManager::class.java).cancelAll()
        offer(1)
        runWorker<UpdateCheckWorker>()
        assertEquals(0, nm.allNotifications.size)

        offer(2)
        runWorker<UpdateCheckWorker>()
        val n = nm.allNotifications.single()
        assertEquals(GatewayApp.UPDATE_CHANNEL_ID, n.channelId)
        assertTrue(n.extras.getString("android.text")!!.contains("1.1"))
    }
}
