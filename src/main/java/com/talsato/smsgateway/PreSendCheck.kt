package com.talsato.smsgateway

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Checks the registered channels some minutes before a scheduled send,
 * logging the result and caching the last good body per slug.
 */
object PreSendCheck {

    private const val PREFS = "dc_sms_presend"

    /**
     * Fetch every registered channel owned by this pass and log its car
     * count. Successful bodies are cached (last snapshot per slug) for
     * [fallback].
     *
     * @param mode sim1/sim2/all — which channels this pass owns.
     * @param minutesBefore label only, for logs.
     */
    fun run(context: Context, mode: String, minutesBefore: Int) {
        val log = LogStore(context)
        val cfg = ConfigStore(context)
        if (!cfg.isReady) return
        val client = GatewayClient()
        var ok = 0
        var bad = 0
        for (ref in cfg.channels) {
            val label = ref.name.ifBlank { ref.slug }
            try {
                val body = client.fetchBody(cfg.baseUrl, ref)
                val feed = ChannelFeed.fromJson(body)
                // Channels outside this mode are skipped silently and count as neither ok nor bad.
                // A failed fetch still counts as bad, whatever its slot.
                if (modeIncludes(mode, feed.simSlot)) {
                    // Car count of the previous snapshot, read before
                    // caching replaces it.
                    val prev = cached(context, ref.slug)
                        ?.second
                        ?.let { runCatching { ChannelFeed.fromJson(it).carCount }.getOrNull() }
                    // May not store the body (see remember), so the next pass can compare against
                    // an older snapshot.
                    remember(context, ref.slug, body)
                    ok++
                    val delta = if (prev != null && prev != feed.carCount)
                        " (was $prev)"
                    else
                        ""
                    log.logInfo(
                        "✓ Check ${minutesBefore}m before send — $label: " +
                            "${feed.carCount} car(s)$delta"
                    )
                }
            } catch (e: Exception) {
                // Any exception counts here, including JSON parse errors.
                bad++
                // Fetch failed — the old cached body (if any) is left untouched.
                log.logError(
                    "✗ Check ${minutesBefore}m before send — $label: " +
                        (e.message ?: e.javaClass.simpleName)
                )
            }
        }
        // Immediate heartbeat after a pass that checked anything.
        if (ok > 0 || bad > 0) DeviceStatus.report(context)
    }

    /** Last pre-check snapshot for a channel: (timestamp, raw body). */
    fun cached(context: Context, slug: String): Pair<Long, String>? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The timestamp falls back to 0 if the body exists without it.
        val body = p.getString("body_$slug", null) ?: return null
        return p.getLong("at_$slug", 0L) to body
    }

    /**
     * Cached snapshot as a feed. When its free_dates contain today,
     * the clients are stripped from the returned feed, so nothing is sent from it.
     */
    fun fallback(context: Context, slug: String): ChannelFeed? {
        val cachedBody = cached(context, slug)?.second ?: return null
        val feed = runCatching { ChannelFeed.fromJson(cachedBody) }.getOrNull() ?: return null
        // Dates compare as plain strings, so they must match SentTodayStore.today() exactly. A
        // missing or invalid array means not free today.
        val freeToday = SentTodayStore.today() in feed.freeDates
        return if (freeToday) feed.copy(clients = emptyList()) else feed
    }

    /**
     * Store the snapshot unless its body carries a non-null `free_day`.
     */
    fun remember(context: Context, slug: String, body: String) {
        val freeToday = runCatching {
            val o = JSONObject(body)
            // True only when free_day is present and not JSON null. An unparsable body yields
            // false and is stored.
            !o.isNull("free_day") && o.has("free_day")
        }.getOrDefault(false)
        if (!freeToday) put(context, slug, body)
    }

    fun timeOf(context: Context, slug: String): String {
        val t = cached(context, slug)?.first ?: return "?"
        // Locale.US keeps the digits ASCII; the device time zone applies.
        return SimpleDateFormat("dd/MM HH:mm", Locale.US).format(Date(t))
    }

    private fun put(context: Context, slug: String, body: String) {
        // Body and timestamp are written in one edit so they stay paired; apply() writes
        // asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("body_$slug", body)
            .putLong("at_$slug", System.currentTimeMillis())
            .apply()
    }

    /**
     * A null slot counts as sim1; any other mode, such as "all", includes every slot.
     */
    private fun modeIncludes(mode: String, slot: Int?): Boolean = when (mode) {
        "sim2" -> slot == 2
        "sim1" -> slot == null || slot == 1
        else -> true
    }
}
