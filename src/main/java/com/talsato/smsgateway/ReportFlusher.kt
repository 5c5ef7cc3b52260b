/*
 * Uploads buffered entries in one POST per channel slug and drops them from the buffer only after
 * a 2xx reply. An empty buffer, a blank base URL or a channel with no token means nothing is sent
 * for it; failures are logged and leave entries for the next flush.
 */
package com.talsato.smsgateway

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sendet die gepufferten Einträge je Kanal gesammelt an den Server und entfernt sie
 * nach erfolgreicher Übertragung aus dem Puffer.
 */
object ReportFlusher {

    /** Felder, die aus jedem Eintrag in den Payload übernommen werden. */
    private val CARRIED = listOf(
        "ref", "direction", "address", "body", "status", "client_id", "parking_code", "at",
        "attempt", "max_attempts",
    )

    fun flush(context: Context) {
        val store = ReportStore(context)
        val entries = store.snapshot()
        if (entries.isEmpty()) return

        val cfg = ConfigStore(context)
        val baseUrl = cfg.baseUrl
        if (baseUrl.isBlank()) return
        val names = cfg.channels.associate { it.slug to it.name.ifBlank { it.slug } }
        val tokens = cfg.channels.associate { it.slug to it.token }

        val client = GatewayClient()
        val log = LogStore(context)
        for ((slug, list) in entries.groupBy { it.optString("slug") }) {
            val token = tokens[slug] ?: continue
            val channel = names[slug] ?: slug
            val events = JSONArray()
            list.forEach { e ->
                val o = JSONObject()
                // Only listed keys present in the entry are copied, so slug and lid stay out of
                // the payload.
                CARRIED.forEach { k -> if (e.has(k)) o.put(k, e.get(k)) }
                events.put(o)
            }
            val body = JSONObject()
                .put("events", events)
                .toString()
            try {
                val code = client.postReport(baseUrl, slug, token, body)
                if (code in 200..299) {
                    // Entries lacking a non-negative lid are not removed and will be resent on a
                    // later flush.
                    store.remove(list.mapNotNull { if (it.optInt("lid", -1) >= 0) it.optInt("lid", -1) else null }.toSet())
                    log.logReport(channel, list.size)
                } else {
                    log.logError("$channel — HTTP $code")
                }
            } catch (e: Exception) {
                // A thrown error is logged by class name when it has no message, and the loop
                // continues with the other channels.
                log.logError("$channel — ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }
}
