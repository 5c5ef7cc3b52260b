package com.talsato.smsgateway

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * Outbox for SMS event reports, kept in SharedPreferences. Rows are keyed by an
 * auto-incrementing local id so the flusher can remove exactly the ids it delivered.
 */
class ReportStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("dc_sms_reports", Context.MODE_PRIVATE)

    /** Append one event report to the outbox. */
    fun append(event: JSONObject) = synchronized(LOCK) {
        val arr = readArr()
        // The counter is kept in prefs, so ids keep rising across restarts. It is saved in the
        // same edit as the new row.
        val lid = prefs.getInt(KEY_SEQ, 0) + 1
        // This changes the caller's object, which now carries "lid".
        event.put("lid", lid)
        arr.put(event)
        prefs.edit().putString(KEY_EVENTS, arr.toString()).putInt(KEY_SEQ, lid).apply()
    }

    /** Snapshot of the current outbox (oldest first). */
    fun snapshot(): List<JSONObject> = synchronized(LOCK) {
        val arr = readArr()
        // Each object is parsed fresh from the stored string, so editing it changes nothing
        // stored.
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /** Remove events whose local ids were delivered. */
    fun remove(lids: Set<Int>) = synchronized(LOCK) {
        val arr = readArr()
        val keep = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A row without a lid reads as -1 and is kept unless -1 is in the set.
            if (o.optInt("lid", -1) !in lids) keep.put(o)
        }
        prefs.edit().putString(KEY_EVENTS, keep.toString()).apply()
    }

    private fun readArr(): JSONArray = JSONArray(prefs.getString(KEY_EVENTS, "[]") ?: "[]")

    companion object {
        private const val KEY_EVENTS = "events"
        private const val KEY_SEQ = "seq"
        // One lock for every instance: the receivers, the send run and the flusher each make
        // their own.
        private val LOCK = Any()
    }
}

fun iso8601Now(): String {
    // A new formatter is built per call because SimpleDateFormat is not thread-safe. Locale.US
    // keeps the digits ASCII.
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    return fmt.format(Date())
}

/** Build a normalised event payload for one SMS lifecycle change. */
fun reportEvent(
    slug: String, ref: String, direction: String, address: String?,
    body: String?, status: String?, clientId: Long? = null, parkingCode: String? = null,
): JSONObject = JSONObject().apply {
    put("slug", slug)
    put("ref", ref)
    put("direction", direction)
    // Null arguments are left out of the payload instead of being written as JSON null.
    if (address != null) put("address", address)
    if (body != null) put("body", body)
    if (status != null) put("status", status)
    if (clientId != null) put("client_id", clientId)
    if (parkingCode != null) put("parking_code", parkingCode)
    // This is the time the payload was built, to the second, in UTC.
    put("at", iso8601Now())
}
