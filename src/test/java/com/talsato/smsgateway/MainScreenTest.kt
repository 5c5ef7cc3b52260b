/*
 * Drives MainActivity under Robolectric to check what the main screen shows: the permission state,
 * the schedule line for both SIM slots, the version, and the log list built from LogStore with its
 * clear button. The permission check builds a second activity after grantAll, since the first one
 * was set up before the permissions were granted.
 */
package com.talsato.smsgateway

import android.view.View
import android.widget.TextView
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before fun fresh() = resetSingletons()

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun startsAndShowsPermissionsScheduleAndVersion() {
        assertTrue(app is GatewayApp)
        ConfigStore(app).apply {
            baseUrl = "http://127.0.0.1:9/"
            channels = listOf(ChannelRef("north-lot", "tok"))
            hour = 7; minute = 0; sim2Hour = 9; sim2Minute = 5
        }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Before grantAll the permission line shows the missing status.
        assertEquals(app.getString(R.string.status_missing), text(a, R.id.tvPerm))
        assertEquals("SIM 1 at 07:00 · SIM 2 at 09:05", text(a, R.id.tvSched))
        assertEquals("Version 1.0 (1)", text(a, R.id.tvVersion))

        grantAll()
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.status_granted), text(b, R.id.tvPerm))
    }

    @Test
    fun logListsRowsWithStatusAndClearEmptiesIt() {
        val log = LogStore(app)
        log.logSend("ref-1", "4821", "North", "sent")
        log.logSend("ref-1", "4821", "North", "delivered")
        log.logReport("North", 3)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = a.findViewById<android.widget.LinearLayout>(R.id.llLog)
        assertEquals(2, list.childCount)
        // The report row was logged last, so it is the first child; the two sends of ref-1 fold
        // into one row with the latest status, shown capitalised.
        assertEquals("Reported (3)", list.getChildAt(0).findViewById<TextView>(R.id.tvStatus).text.toString())
        val send = list.getChildAt(1)
        assertEquals("North  ·  4821", send.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("Delivered", send.findViewById<TextView>(R.id.tvStatus).text.toString())

        a.findViewById<View>(R.id.btnClearLog).performClick()
        // Clearing empties the list in place and shows the empty label.
        assertEquals(0, list.childCount)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvLogEmpty).visibility)
    }
}
