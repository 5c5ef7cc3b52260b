/*
 * Checks that SMS sent by hand from the phone, outside the app's own runs, are found in the sent
 * box and reported once. SentBox answers for the sms authority in place of the telephony provider,
 * the feed cache holds the north-lot stub so a sent text can be matched to its car, and
 * manualEvents drops events whose ref is own so only detected manual sends are counted.
 */
package com.talsato.smsgateway

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The phone's sent-SMS box, in place of the telephony provider; answers the watcher's two selections. */
class SentBox : ContentProvider() {
    /**
     * Each row holds id, address, body and date; ids start at 1 and grow by one with each add.
     */
    private val rows = mutableListOf<Array<Any>>()
    fun add(address: String, body: String, date: Long = System.currentTimeMillis()) {
        rows += arrayOf<Any>(rows.size + 1L, address, body, date)
    }
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val v = args!![0].toLong()
        val c = MatrixCursor(arrayOf("_id", "address", "body", "date"))
        // A selection starting with _id returns rows with a larger id, any other returns rows
        // dated at or after the argument; after three adds, an id argument of 1 yields rows 2 and
        // 3.
        rows.filter { if (selection!!.startsWith("_id")) it[0] as Long > v else it[3] as Long >= v }.forEach { c.addRow(it) }
        return c
    }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ManualSendTest {

    private lateinit var box: SentBox

    @Before fun setUp() {
        resetSingletons()
        grantAll()
        box = Robolectric.setupContentProvider(SentBox::class.java, "sms")
        FeedCache(app).put("north-lot", ChannelFeed.fromJson(File("stubs/data/channels/north-lot/clients.json").readText()))
    }


    private fun manualEvents() = ReportStore(app).snapshot().filter { it.optString("ref") != "own" }

    @Test
    fun aManualSendCountsOnceAndOwnOrForeignSendsDoNot() {
        // The app's own send of N-102 is reported as sent first, so the later sent-box row with
        // that text must not count as a manual send.
        val (sent, _) = SmsResultReceiver.pendingIntents(
            app, 1, "north-lot", "own", "+15550100100", "PARK N-102 7730", 11, "N-102 7730", "7730",
        )
        sent.send(app, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
        // The first number differs from the destination only in format and must still count; the
        // third goes to a foreign number and must be ignored.
        box.add("+1 555-010-0100", "PARK N-101 4821")
        box.add("+15550100100", "PARK N-102 7730")
        box.add("+15559999999", "PARK N-103 5096")

        ManualSendWatcher.scanSafely(app)
        val e = manualEvents().single()
        assertEquals(listOf("out", "sent", 11L, "N-101 4821"), listOf(e.get("direction"), e.get("status"), e.getLong("client_id"), e.get("parking_code")))
        assertTrue(SentTodayStore(app).wasSentOn(SentTodayStore.keyFor("north-lot", "N-101 4821"), SentTodayStore.today()))
        assertTrue(LogStore(app).entries().any { it.kind == "send" && it.secondary == "4821" })

        // A second scan over the same rows must not report the send again.
        ManualSendWatcher.scanSafely(app)
        assertEquals(1, manualEvents().size)
    }

    @Test
    fun theServiceWatchesTheSentBox() {
        Robolectric.buildService(GatewayService::class.java, Intent(app, GatewayService::class.java)).create().startCommand(0, 1)
        // The pause lets the started service begin its work before the change is notified.
        Thread.sleep(500)
        box.add("+15550100100", "PARK N-103 5096")
        app.contentResolver.notifyChange(Telephony.Sms.Sent.CONTENT_URI, null)
        waitFor(what = "manual send") { manualEvents().any { it.optString("parking_code") == "N-103 5096" } }
    }
}
