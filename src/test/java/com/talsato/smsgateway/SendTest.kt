/*
 * Runs the gateway's sending paths end to end against a local stub server: batch runs from the
 * main screen and from alarms, pre-checks and the last cached copy, replies and resends, outbox
 * sync, alarm arming and the device status post. The SmsManager shadows record what is sent and
 * Radio polls them, while most tests wait on the app's own log because the service works on other
 * threads. setUp leaves two SIMs, a one-second interval and no retries, and each test edits the
 * stub feed file for the case it needs.
 */
package com.talsato.smsgateway

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.os.BatteryManager
import android.provider.Telephony
import android.telephony.SmsManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams

@RunWith(RobolectricTestRunner::class)
class SendTest {

    private lateinit var server: Server

    /** SMS handed to one subscription's SmsManager, with the time each was seen. */
    private inner class Radio(subId: Int) {
        /**
         * The shadow keeps only the last message, so poll must run often enough to catch each one
         * before the next replaces it.
         */
        private val shadow = shadowOf(SmsSender.managerFor(app, subId))
        val sent = mutableListOf<Pair<TextSmsParams, Long>>()
        /**
         * Records the last message with the time in milliseconds, then clears it so the same
         * message is not recorded twice.
         */
        fun poll() = shadow.lastSentTextMessageParams?.let {
            sent += it to System.nanoTime() / 1_000_000; shadow.clearLastSentTextMessageParams()
        }
        fun texts() = sent.map { it.first.text }
        /**
         * Keeps polling until at least n messages are seen, waiting up to ms milliseconds.
         */
        fun waitFor(n: Int, ms: Long = 20_000) = waitFor(ms, "$n SMS") { poll(); sent.size >= n }
    }

    @Before fun setUp() {
        resetSingletons()
        server = Server()
        grantAll()
        online()
        sims(1, 2)
        configure(server, "north-lot")
        ConfigStore(app).intervalSeconds = 1
        // The stub feed sets retry_max to 1; rewriting it to 0 keeps resends out of tests that do
        // not ask for them.
        feed("north-lot") { it.replace("\"retry_max\": 1", "\"retry_max\": 0") }
    }

    @After fun tearDown() = server.close()

    private fun feed(slug: String, edit: (String) -> String) {
        val f = File(server.channel(slug), "clients.json"); f.writeText(edit(f.readText()))
    }

    private fun startService(intent: Intent) {
        Robolectric.buildService(GatewayService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Idling the main looper first lets posted starts happen; services with other actions are
     * skipped, and the loop fails once none is left.
     */
    private fun nextService(action: String): Intent {
        ShadowLooper.idleMainLooper()
        while (true) {
            val i = shadowOf(app).nextStartedService ?: throw AssertionError("no $action started")
            if (i.action == action) return i
        }
    }

    private fun batch(mode: String) = startService(
        Intent(app, GatewayService::class.java).setAction(GatewayService.ACTION_RUN_BATCH).putExtra("mode", mode)
    )

    private fun logHas(text: String) = LogStore(app).entries().any { text in it.primary }

    private fun reported(what: String = "report") = server.posted("north-lot", what).joinToString("\n")

    @Test
    fun runNowSendsEachCarSpacedAndReportsItsReceipts() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.btnRunNow).performClick()
        val run = nextService(GatewayService.ACTION_RUN_BATCH)
        assertEquals("all", run.getStringExtra("mode"))
        startService(run)

        val radio = Radio(11)
        radio.waitFor(3)
        assertEquals(listOf("PARK N-101 4821", "PARK N-102 7730", "PARK N-103 5096"), radio.texts())
        assertTrue(radio.sent.all { it.first.destinationAddress == "+15550100100" })
        // With intervalSeconds at 1, each send must follow the one before by at least 900 ms,
        // leaving 100 ms of slack for timing.
        assertTrue(radio.sent.zipWithNext().all { (a, b) -> b.second - a.second >= 900 })

        radio.sent[0].first.sentIntent.send(app, Activity.RESULT_OK, null)
        radio.sent[0].first.deliveryIntent.send(app, Activity.RESULT_OK, null)
        // Car 1 is sent and delivered and car 2 fails, while car 3 gets no receipt, so only two
        // send rows are expected.
        radio.sent[1].first.sentIntent.send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null)
        waitFor(what = "receipt rows") { LogStore(app).entries().count { it.kind == "send" } == 2 }
        assertEquals(listOf("failed", "delivered"), LogStore(app).entries().filter { it.kind == "send" }.map { it.status })
        // The report must carry both outcomes and a run summary of 3 of 3, since all three texts
        // were handed to the radio.
        waitFor(30_000, "reports") { "\"delivered\"" in reported() && "\"failed\"" in reported() && "Run: sent 3 of 3" in reported() }

        // The failed car, and only that one, goes out again the same day.
        radio.sent.clear()
        batch("all")
        waitFor(what = "second run") { logHas("1 to send") }
        radio.waitFor(1)
        assertEquals(listOf("PARK N-102 7730"), radio.texts())
    }

    @Test
    fun preCheckKeepsTheLastCopyForAServerErrorAndA401SendsNothing() {
        AlarmScheduler.scheduleDaily(app)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Picks the SIM 1 pre-check alarm from those armed by scheduleDaily and fires it as the
        // system would.
        val pre = am.scheduledAlarms.single { alarmIntent(it.operation).action == AlarmScheduler.ACTION_PRECHECK && alarmIntent(it.operation).getStringExtra("mode") == "sim1" }
        am.fireAlarm(pre)
        startService(nextService(GatewayService.ACTION_PRECHECK))
        waitFor(what = "pre-check") { logHas("NORTH-LOT: 3 car(s)") }

        // With the feed file gone the run cannot fetch it and must send from the copy kept by the
        // pre-check.
        File(server.channel("north-lot"), "clients.json").delete()
        batch("sim1")
        val radio = Radio(11)
        radio.waitFor(3)
        assertTrue(logHas("sending from the last copy"))

        // Dropping the sent marks makes the cars due again, so only the 401 can hold back the
        // third run; a count still at 3 after the pause shows it sent nothing.
        SentTodayStore(app).pruneExcept("none")
        File(server.channel("north-lot"), "token").writeText("rotated")
        batch("sim1")
        waitFor(what = "401") { logHas("server returned 401") }
        Thread.sleep(1500); radio.poll()
        assertEquals(3, radio.sent.size)
    }

    @Test
    fun aCarWhoseSendCannotStartIsNeitherCountedNorMarked() {
        // An empty message keeps that car's send from starting; it must be left out of the sent
        // count and of the day's marks.
        feed("north-lot") { it.replace("\"message\": \"PARK N-103 5096\"", "\"message\": \"\"") }
        batch("sim1")
        waitFor(what = "run end") { logHas("Run finished") }
        assertTrue(logHas("Run finished: sent 2 "))
        assertFalse(SentTodayStore(app).wasSentOn(SentTodayStore.keyFor("north-lot", "N-103 5096"), SentTodayStore.today()))
    }

    @Test
    fun theSendRowOfACarWithoutANumberNamesItsParkingCode() {
        feed("north-lot") { it.replace("\"car_number\": \"4821\"", "\"car_number\": \"\"") }
        batch("sim1")
        val radio = Radio(11)
        radio.waitFor(1)
        radio.sent[0].first.sentIntent.send(app, Activity.RESULT_OK, null)
        waitFor(what = "run end") { logHas("Run finished") && LogStore(app).entries().any { it.kind == "send" } }
        assertEquals("N-101 4821", LogStore(app).entries().single { it.kind == "send" }.secondary)
    }

    @Test
    fun theLastCopyIsNotSentFromOnOneOfItsFreeDates() {
        // Moving a free date to today makes today free in the copy taken by the pre-check, so the
        // run with the feed gone must send nothing.
        feed("north-lot") { it.replace("\"2026-12-25\"", "\"${SentTodayStore.today()}\"") }
        PreSendCheck.run(app, "sim1", AlarmScheduler.PRECHECK_MINUTES)
        File(server.channel("north-lot"), "clients.json").delete()
        batch("sim1")
        waitFor(what = "run end") { logHas("Run finished") }
        assertTrue(logHas("sending from the last copy") && logHas("nothing to send"))
        assertNull(shadowOf(SmsSender.managerFor(app, 11)).lastSentTextMessageParams)
    }

    private fun alarmIntent(pi: android.app.PendingIntent?) = shadowOf(pi!!).savedIntent

    @Test
    fun replyMarksItsSendAnsweredAndTheUnansweredAreResent() {
        // One retry and no wait: car 4821 gets a reply and must not be resent, while 7730 and 5096
        // each go out a second time.
        feed("north-lot") { it.replace("\"retry_max\": 0", "\"retry_max\": 1").replace("\"retry_after_minutes\": 5", "\"retry_after_minutes\": 0") }
        ConfigStore(app).intervalSeconds = 2
        batch("sim1")
        val radio = Radio(11)
        radio.waitFor(1)
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS")
        // The reply arrives as a received-SMS broadcast from the destination number on
        // subscription 11.
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(deliverPdu("+15550100100", "OK 4821 paid")))
                .putExtra("format", "3gpp").putExtra("subscription", 11)
        )
        // A resend can follow the last first send within milliseconds, too close for the radio's
        // last-message shadow: the app's own log names each resent car.
        val resent = { LogStore(app).entries().filter { "no reply, resent (2/2)" in it.primary }.map { it.primary } }
        waitFor(30_000, "2 resends") { resent().size >= 2 }
        assertEquals(listOf("↻ NORTH-LOT: 5096 — no reply, resent (2/2)", "↻ NORTH-LOT: 7730 — no reply, resent (2/2)"), resent())
        assertTrue(LogStore(app).entries().any { it.kind == "reply" && it.secondary == "OK 4821 paid" })
        waitFor(30_000, "reply report") {
            server.posted("north-lot", "report").any { l ->
                val e = JSONObject(l).getJSONArray("events")
                (0 until e.length()).any { e.getJSONObject(it).optString("direction") == "in" && e.getJSONObject(it).optString("body") == "OK 4821 paid" }
            }
        }
    }

    /** An SMS-DELIVER PDU (GSM 7-bit; letters, digits and spaces only). */
    private fun deliverPdu(from: String, text: String): ByteArray {
        // Writes the leading header bytes, then the sender's digit count and digits, then the
        // fixed fields, the character count and the packed text.
        val out = ByteArrayOutputStream()
        val digits = from.trimStart('+')
        out.write(0); out.write(0x04); out.write(digits.length); out.write(0x91)
        // Digits go two to a byte with the first in the low nibble, padded with F when odd:
        // 15550100100 becomes 15550100100F and its first pair 1,5 is written as 0x51.
        val d = if (digits.length % 2 == 1) digits + "F" else digits
        for (i in d.indices step 2) out.write((Character.digit(d[i + 1], 16) shl 4) or Character.digit(d[i], 16))
        out.write(0); out.write(0)
        out.write(byteArrayOf(0x62, 0x21, 0x71, 0x21, 0, 0, 0))
        out.write(text.length)
        var acc = 0; var bits = 0
        for (c in text) {
            // Packs seven bits per character, lowest first: for OK, O (0x4F) waits, K (0x4B)
            // shifted by 7 gives 0x25CF, so 0xCF is written and 0x25 is left for the final byte.
            acc = acc or (c.code shl bits); bits += 7
            while (bits >= 8) { out.write(acc and 0xFF); acc = acc ushr 8; bits -= 8 }
        }
        if (bits > 0) out.write(acc and 0xFF)
        return out.toByteArray()
    }

    @Test
    fun syncPostsTheOutboxAndKeepsItOnAServerError() {
        ReportStore(app).append(reportEvent("north-lot", "r1", "out", "+1555", "hi", "sent"))
        // A directory in place of report.log is expected to make the post fail with HTTP 500, and
        // the event must stay in the outbox.
        File(server.channel("north-lot"), "report.log").mkdir()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.btnSync).performClick()
        waitFor(what = "HTTP 500") { logHas("HTTP 500") }
        assertEquals(1, ReportStore(app).snapshot().size)

        File(server.channel("north-lot"), "report.log").delete()
        main.findViewById<android.view.View>(R.id.btnSync).performClick()
        // ReportFlusher logs the report row after it removes the delivered events.
        waitFor(what = "flush") { LogStore(app).entries().any { it.kind == "report" && it.secondary == "1" } }
        assertTrue(ReportStore(app).snapshot().isEmpty())
        assertTrue("\"ref\":\"r1\"" in reported())
    }

    /**
     * Formats a trigger time as local HH:MM to compare it with the configured slots.
     */
    private fun at(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }.let { "%02d:%02d".format(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }

    @Test
    fun serviceStartArmsBothSlotsAndAnAlarmRunsItsMode() {
        ConfigStore(app).apply { hour = 7; minute = 0; sim2Hour = 21; sim2Minute = 30 }
        startService(Intent(app, GatewayService::class.java))
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Keys each alarm by the last word of its action plus its mode, such as RUN sim1, so the
        // map shows that each slot has a run and a pre-check 15 minutes earlier.
        val armed = am.scheduledAlarms.associate { alarmIntent(it.operation).let { i -> "${i.action!!.substringAfterLast('_')} ${i.getStringExtra("mode")}" } to at(it.triggerAtTime) }
        assertEquals(mapOf("RUN sim1" to "07:00", "PRECHECK sim1" to "06:45", "RUN sim2" to "21:30", "PRECHECK sim2" to "21:15"), armed)
        am.fireAlarm(am.scheduledAlarms.single { alarmIntent(it.operation).let { i -> i.action == AlarmScheduler.ACTION_RUN && i.getStringExtra("mode") == "sim2" } })
        assertEquals("sim2", nextService(GatewayService.ACTION_RUN_BATCH).getStringExtra("mode"))
    }

    @Test
    fun heartbeatFiresAMissedSlotOnly() {
        // Both slots are due at midnight and only sim2 has run today, so only sim1 counts as
        // missed.
        ConfigStore(app).apply { hour = 0; minute = 0; sim2Hour = 0; sim2Minute = 0 }
        RuntimeStore(app).setLastRunDate("sim2", SentTodayStore.today())
        runWorker<HeartbeatWorker>()
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val runs = am.scheduledAlarms.filter { alarmIntent(it.operation).action == AlarmScheduler.ACTION_RUN }
            .groupBy { alarmIntent(it.operation).getStringExtra("mode") }
        // The daily alarm of each slot, and the catch-up of the missed one.
        assertEquals(2, runs.getValue("sim1").size)
        assertEquals(1, runs.getValue("sim2").size)
        // Firing the earliest sim1 run alarm must start a sim1 batch.
        am.fireAlarm(runs.getValue("sim1").minBy { it.triggerAtTime })
        assertEquals("sim1", nextService(GatewayService.ACTION_RUN_BATCH).getStringExtra("mode"))
    }

    @Test
    fun deviceStatusPostsOnceAndNotAgainWithinTheHour() {
        configure(server, "north-lot", "south-lot")
        // Level 40 of scale 80 must report as 50 percent, and a plugged value of 1 as charging.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 80).putExtra(BatteryManager.EXTRA_PLUGGED, 1)
        )
        // The second call comes within the hour, so each channel must receive exactly one device
        // post.
        DeviceStatus.reportIfDue(app)
        DeviceStatus.reportIfDue(app)
        for (slug in listOf("north-lot", "south-lot")) {
            val body = JSONObject(server.posted(slug, "device").single())
            assertEquals(50, body.getInt("battery"))
            assertTrue(body.getBoolean("charging"))
            assertEquals("1.0", body.getString("app_version"))
            assertTrue(body.getString("device_id").isNotBlank() && body.has("model"))
        }
    }
}
