package com.talsato.smsgateway

import android.Manifest
import android.content.Context
import android.os.PowerManager
import java.util.UUID
import org.json.JSONException

/**
 * Sends one "run" — a pass over the configured channels — for a given mode:
 *  - "all"  : send every advert
 *  - "sim1" : send only adverts whose channel is on SIM slot 1 or has no slot
 *  - "sim2" : send only adverts whose channel is on SIM slot 2
 *
 * Sends are spaced by SIM 2's interval for a "sim2" run and by SIM 1's interval
 * otherwise. The duplicate guard is chosen per channel from its SIM slot.
 */
object SendEngine {

    private data class Job(
        val slug: String, val subId: Int, val destination: String, val message: String,
        val clientId: Long?, val parkingCode: String, val carNumber: String,
        val dayKey: String, val guard: Boolean,
        // retry policy for this capture: wait minutes → extra sends (0 = none)
        val retryAfterMinutes: Int = 5, val retryMax: Int = 0
    )

    @Throws(JSONException::class)
    fun runBatch(context: Context, mode: String = "all", progress: (String) -> Unit) {
        val log = LogStore(context)
        val store = ConfigStore(context)

        if (!Permissions.has(context, Manifest.permission.SEND_SMS) ||
            !Permissions.has(context, Manifest.permission.READ_PHONE_STATE)) {
            log.append("✗ Missing SMS/phone permission — open the app and grant them.")
            return
        }
        if (!store.isReady) {
            log.append("✗ Not configured (server URL + at least one channel).")
            return
        }

        val today = SentTodayStore.today()
        // Record the date this mode last ran.
        RuntimeStore(context).setLastRunDate(mode, today)
        val sentToday = SentTodayStore(context)
        sentToday.pruneExcept(today)
        val client = GatewayClient()
        val runtime = RuntimeStore(context)

        val jobs = ArrayList<Job>()
        var scopedChannels = 0
        val perSlugAdded = LinkedHashMap<String, Int>()

        for (ref in store.channels) {
            try {
                val feed = try {
                    val body = client.fetchBody(store.baseUrl, ref)
                    val fresh = ChannelFeed.fromJson(body)
                    // This runs only after the body has parsed, so a body that fails to parse
                    // never replaces the fallback copy.
                    PreSendCheck.remember(context, ref.slug, body)   // a good pull refreshes the fallback copy
                    fresh
                } catch (pullError: Exception) {
                    // Client errors (below 500) are reported as such; anything else falls back to the last copy.
                    if (pullError is GatewayClient.HttpException && pullError.code < 500) throw pullError
                    val cached = PreSendCheck.fallback(context, ref.slug) ?: throw pullError
                    log.logError("⚠ [${ref.slug}] live list failed (${pullError.message ?: pullError.javaClass.simpleName}) — sending from the last copy (${PreSendCheck.timeOf(context, ref.slug)})")
                    cached
                }
                if (!modeIncludes(mode, feed.simSlot)) continue
                // This counts channels in this mode even if they are skipped below. A non-zero
                // count is what makes an empty run log "nothing to send".
                scopedChannels++
                val dest = feed.destinationNumber
                if (dest.isNullOrBlank()) {
                    log.append("✗ [${ref.slug}] no destination_number set on the server.")
                    continue
                }
                val subId = SimResolver.resolve(context, feed.simIccid, feed.simSlot)
                if (subId == null) {
                    log.append("✗ [${ref.slug}] no SIM matches slot=${feed.simSlot} iccid=${feed.simIccid ?: "—"}.")
                    continue
                }

                runtime.setSlugForSub(subId, ref.slug)
                // Keep this channel's feed for later lookups.
                FeedCache(context).put(ref.slug, feed)

                // The duplicate guard follows the channel's SIM slot (anything but slot 2 counts as SIM 1).
                val simSlotForRule = if (feed.simSlot == 2) 2 else 1
                val guard = store.duplicateGuardFor(simSlotForRule)
                var addedHere = 0

                for (client in feed.clients) {
                    for (car in client.cars) {
                        val dayKey = SentTodayStore.keyFor(ref.slug, car.parkingCode)
                        if (guard && sentToday.wasSentOn(dayKey, today)) continue
                        jobs.add(
                            Job(
                                ref.slug, subId, dest, car.message,
                                client.clientId.takeIf { it > 0 }, car.parkingCode, car.carNumber,
                                dayKey, guard, feed.retryAfterMinutes, feed.retryMax
                            )
                        )
                        addedHere++
                    }
                }
                // The count accumulates in case the same slug appears more than once in the
                // channel list.
                perSlugAdded[ref.slug] = (perSlugAdded[ref.slug] ?: 0) + addedHere
                log.append("✓ [${ref.slug}] $addedHere to send → $dest (SIM slot ${feed.simSlot ?: "?"})")
            } catch (e: GatewayClient.HttpException) {
                log.append("✗ [${ref.slug}] server returned ${e.code}: ${e.message}")
            } catch (e: Exception) {
                log.append("✗ [${ref.slug}] ${e.message ?: e.javaClass.simpleName}")
            }
        }

        if (jobs.isEmpty()) {
            if (scopedChannels > 0) {
                log.append("Run finished: nothing to send (already sent today or no recipients).")
                postRunSummaries(context, perSlugAdded, emptyMap())
            }
            Scheduler.flushNow(context)
            return
        }

        // SIM 2's interval for a sim2 run, SIM 1's otherwise; at least one second.
        val interval = store.intervalSecondsFor(if (mode == "sim2") 2 else 1).coerceAtLeast(1) * 1000L
        var sent = 0
        val perSlugSent = HashMap<String, Int>()
        val runId = UUID.randomUUID().toString()

        for ((i, job) in jobs.withIndex()) {
            // Re-check the duplicate guard at send time.
            if (job.guard && sentToday.wasSentOn(job.dayKey, today)) continue
            progress("Sending ${i + 1}/${jobs.size}…")

            // Each send gets its own id and sent/delivered intents so its status can be attributed.
            val smsId = UUID.randomUUID().toString()
            // With retryMax 0 this is 1, so the receipts report attempt 1 of 1.
            val maxAttempts = job.retryMax + 1   // first send + the configured retries
            val (sentPI, deliveredPI) = SmsResultReceiver.pendingIntents(
                context, RequestCodes.next(), job.slug, smsId, job.destination,
                job.message, job.clientId, job.parkingCode, job.carNumber, 1, maxAttempts
            )
            // Track the send so the retry phase can re-send it if no reply comes.
            ReplyTracker.track(
                ReplyTracker.Tracked(
                    runId, job.slug, job.subId, job.destination, job.message,
                    job.clientId, job.parkingCode, job.carNumber, maxAttempts, smsId,
                    System.currentTimeMillis()
                )
            )
            // A send that could not start is neither marked nor counted.
            if (!SmsSender.sendWithReceipts(context, job.subId, job.destination, job.message, sentPI, deliveredPI)) continue
            // The dayKey is marked as soon as the send is handed off, before any sent or delivered
            // result arrives.
            sentToday.mark(job.dayKey, today)
            sent++
            perSlugSent[job.slug] = (perSlugSent[job.slug] ?: 0) + 1
            Scheduler.flushSoon(context)   // make sure the send gets reported shortly after
            // There is no pause after the last job. An interrupt ends the loop early, but the
            // summary and flush below still run.
            if (i < jobs.size - 1) {
                try { Thread.sleep(interval) } catch (e: InterruptedException) { break }
            }
        }
        log.append("Run finished: sent $sent (1 every ${interval / 1000}s).")
        postRunSummaries(context, perSlugAdded, perSlugSent)
        Scheduler.flushNow(context)

        // Retry phase: on a background thread holding a wake lock, re-send messages
        // that got no reply until nothing is retryable or the retry window expires.
        val maxWait = jobs.maxOfOrNull { it.retryAfterMinutes } ?: 5
        val anyRetries = jobs.any { it.retryMax > 0 }
        /**
         * The retry thread starts only if some job allows retries and at least one SMS went out.
         * Otherwise the run's tracked entries are dropped here.
         */
        if (!anyRetries || sent <= 0) {
            ReplyTracker.clear(runId)
            return
        }
        /**
         * The retry thread outlives this call, so it holds only the application context.
         */
        val appCtx = context.applicationContext
        Thread {
            val pm = appCtx.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dc-sms:retry")
            // The lock is not reference-counted and times out after 65 minutes, which is past the
            // 60-minute ceiling in retryUnanswered. The isHeld check avoids releasing a lock that
            // has already timed out.
            wl.setReferenceCounted(false)
            wl.acquire(65 * 60 * 1000L)   // a little longer than the one-hour retry window
            try {
                retryUnanswered(appCtx, runId, maxWait, interval)
            } catch (e: Exception) {
                LogStore(appCtx).logError("retry: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                // Tracked entries are cleared however the retry phase ends.
                ReplyTracker.clear(runId)
                if (wl.isHeld) wl.release()
            }
        }.start()
    }

    /**
     * Re-sends this run's tracked messages that are still open once their wait has
     * passed, throttled at the run's interval. Polls every 15 seconds until nothing
     * is retryable or an hour has passed.
     */
    private fun retryUnanswered(context: Context, runId: String, maxWaitMin: Int, intervalMs: Long) {
        val log = LogStore(context)
        val names = ConfigStore(context).channels.associate { it.slug to (it.name.ifBlank { it.slug }) }
        // For example, 5 minutes gives 300000 ms.
        val maxWaitMs = maxWaitMin * 60 * 1000L
        val batchEndMs = System.currentTimeMillis() + 60 * 60 * 1000L   // hard ceiling for the retry window

        var resentTotal = 0
        while (true) {
            if (!ReplyTracker.anyRetryable(runId)) break
            if (System.currentTimeMillis() >= batchEndMs) break

            val due = ReplyTracker.due(runId, System.currentTimeMillis(), maxWaitMs)
            for (t in due) {
                // A reply may have arrived while earlier resends in this pass were sleeping.
                if (!ReplyTracker.stillOpen(t)) continue   // answered / resolved mid-loop
                val attempt = t.attempt + 1
                // Every resend is its own tracked send.
                val smsId = UUID.randomUUID().toString()
                val (sentPI, deliveredPI) = SmsResultReceiver.pendingIntents(
                    context, RequestCodes.next(), t.slug, smsId, t.destination, t.message,
                    t.clientId, t.parkingCode, t.carNumber, attempt, t.maxAttempts
                )
                ReplyTracker.resent(t, smsId, System.currentTimeMillis())
                if (!SmsSender.sendWithReceipts(context, t.subId, t.destination, t.message, sentPI, deliveredPI)) continue
                val name = names[t.slug] ?: t.slug
                val carRef = if (t.carNumber.isBlank()) t.parkingCode else t.carNumber
                log.logInfo("↻ $name: $carRef — no reply, resent ($attempt/${t.maxAttempts})")
                resentTotal++
                Scheduler.flushSoon(context)   // make sure the resend's status gets reported
                // Resends are spaced like first sends. An interrupt returns at once and skips the
                // summary.
                try { Thread.sleep(intervalMs) } catch (e: InterruptedException) { return }
            }
            // Open sends are polled again every 15 seconds.
            try { Thread.sleep(15_000) } catch (e: InterruptedException) { return }
        }
        if (resentTotal > 0) {
            log.append("Retries finished: resent $resentTotal SMS with no reply.")
            Scheduler.flushNow(context)
        }
    }

    private fun modeIncludes(mode: String, slot: Int?): Boolean = when (mode) {
        "sim1" -> slot == null || slot == 1   // unslotted channels run on SIM 1
        "sim2" -> slot == 2
        else -> true
    }

    /**
     * Appends one "run" summary event per channel to the local report queue.
     */
    private fun postRunSummaries(
        context: Context,
        added: Map<String, Int>,
        sent: Map<String, Int>,
    ) {
        if (added.isEmpty()) return
        val store = ReportStore(context)
        for ((slug, a) in added) {
            val s = sent[slug] ?: 0
            // Each summary event gets its own id, separate from the send run's runId.
            val runId = UUID.randomUUID().toString()
            store.append(
                reportEvent(slug, runId, "run", null, "Run: sent $s of $a", "summary")
            )
        }
    }
}
