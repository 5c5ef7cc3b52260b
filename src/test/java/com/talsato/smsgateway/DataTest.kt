/*
 * Checks the data layer without the UI: feed JSON and its defaults, how LogStore folds send rows,
 * channel link parsing, the stored base URL, the feed cache and writes from several threads. Each
 * test starts from resetSingletons, and several read back through a new store instance, so a value
 * must reach storage and not only the instance that wrote it.
 */
package com.talsato.smsgateway

import org.json.JSONException
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {

    @Before fun fresh() = resetSingletons()

    @Test
    fun feedParsesEveryFieldAndTheDefaults() {
        // Client 7 carries two cars and client 8 none, so a carCount of 2 counts cars across all
        // clients, not clients.
        val full = ChannelFeed.fromJson(
            """{"destination_number":"+1555","sim_slot":2,"sim_iccid":"8944","retry_after_minutes":9,
               "retry_max":2,"free_dates":["2026-12-25"],"clients":[{"client_id":7,"client_name":"A",
               "mobile_number":"+1666","cars":[{"parking_code":"P 1234","message":"hi","car_number":"1234"},
               {"parking_code":"P 2","message":"yo","car_number":"2"}]},{"client_id":8,"client_name":"B","cars":[]}]}"""
        )
        assertEquals("+1555", full.destinationNumber)
        assertEquals(2, full.simSlot)
        assertEquals("8944", full.simIccid)
        assertEquals(9, full.retryAfterMinutes)
        assertEquals(2, full.retryMax)
        assertEquals(listOf("2026-12-25"), full.freeDates)
        assertEquals(2, full.carCount)
        assertEquals(ClientFeed(7, "A", "+1666", listOf(Car("P 1234", "hi", "1234"), Car("P 2", "yo", "2"))), full.clients[0])

        // With only clients present, the optional fields come back null and the retry settings
        // take the defaults of 5 minutes and 0 retries.
        val bare = ChannelFeed.fromJson("""{"clients":[]}""")
        assertNull(bare.destinationNumber); assertNull(bare.simSlot); assertNull(bare.simIccid)
        assertEquals(5, bare.retryAfterMinutes)
        assertEquals(0, bare.retryMax)
        assertEquals(emptyList<String>(), bare.freeDates)
        // An error body and an HTML page must both fail with JSONException rather than yield an
        // empty feed.
        assertThrows { ChannelFeed.fromJson("""{"error":"nope"}""") }
        assertThrows { ChannelFeed.fromJson("<html>") }
    }

    /**
     * Passes only on JSONException; any other exception propagates and fails the test, and a block
     * that returns normally ends in the AssertionError.
     */
    private fun assertThrows(block: () -> Unit) {
        try { block() } catch (e: JSONException) { return }
        throw AssertionError("expected JSONException")
    }

    @Test
    fun sendRowTakesTheNewestStatusOfItsRef() {
        val log = LogStore(app)
        log.logSend("r1", "4821", "North", "sent")
        log.logSend("r2", "7730", "North", "sent")
        log.logSend("r1", "4821", "North", "delivered")
        log.logError("boom")
        // Rows come newest first and a ref keeps one row: r1 sent, r2 sent, then r1 delivered
        // gives the error row, r2 with sent, and r1 in its older place with delivered.
        val rows = log.entries()
        assertEquals(listOf("info", "send", "send"), rows.map { it.kind })
        assertEquals("error", rows[0].status)
        assertEquals(listOf("sent", "delivered"), rows.drop(1).map { it.status })
        assertEquals("4821", rows[2].secondary)
        log.clear()
        assertEquals(0, log.entries().size)
    }

    @Test
    fun linksAndSlugTokenPairsParse() {
        // The link is trimmed, the slug and token are taken from its path and query, and the base
        // URL keeps scheme, host and port.
        assertEquals(
            ParsedChannel("north-lot", "abc123", "http://gateway.example:8080"),
            ChannelLinkParser.parse(" http://gateway.example:8080/api/channels/north-lot/clients.json?token=abc123 "),
        )
        // A slug and token split by any run of spaces parse without a base URL, while blank input
        // or a lone word parses to null.
        assertEquals(ParsedChannel("north-lot", "abc123", null), ChannelLinkParser.parse("north-lot   abc123"))
        assertNull(ChannelLinkParser.parse("   "))
        assertNull(ChannelLinkParser.parse("north-lot"))
    }

    @Test
    fun baseUrlLosesItsTrailingSlash() {
        ConfigStore(app).baseUrl = " http://host:8080/ "
        assertEquals("http://host:8080", ConfigStore(app).baseUrl)
    }

    @Test
    fun feedCacheKeepsCarNumberAndClientId() {
        val feed = ChannelFeed(
            listOf(ClientFeed(42, "A", null, listOf(Car("P 1", "msg", "AB-1234")))), "+1555", 1, null,
        )
        FeedCache(app).put("north", feed)
        val ch = FeedCache(app).channels().single()
        assertEquals("+1555", ch.destination)
        assertEquals(FeedCache.CachedCar("P 1", "msg", "AB-1234", 42L), ch.cars.single())
    }

    @Test
    fun outboxAndSentMarksKeepTheWritesOfEveryThread() {
        // The receivers, the send run, the flusher and the sent-box scan each write through their
        // own instance.
        val writers = (1..4).map { w ->
            Thread {
                repeat(50) {
                    ReportStore(app).append(reportEvent("north", "r$w-$it", "out", null, null, "sent"))
                    SentTodayStore(app).mark(SentTodayStore.keyFor("north", "P $w-$it"), "2026-12-17")
                }
            }
        }
        writers.forEach { it.start() }; writers.forEach { it.join() }
        // Four threads times fifty appends give 200 distinct lid values only if no write was lost,
        // and all 200 sent marks must read back.
        assertEquals(200, ReportStore(app).snapshot().map { it.getInt("lid") }.toSet().size)
        assertEquals(200, (1..4).sumOf { w -> (0 until 50).count { SentTodayStore(app).wasSentOn(SentTodayStore.keyFor("north", "P $w-$it"), "2026-12-17") } })
    }
}
