package com.talsato.smsgateway

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * The local activity log shown on the main screen, kept in SharedPreferences as JSON
 * (oldest first, at most [MAX] rows).
 */
class LogStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("dc_sms_log", Context.MODE_PRIVATE)

    fun append(text: String) = add("info", text, null, null)

    fun logInfo(text: String) = add("info", text, null, null)

    fun logError(text: String) = add("info", text, null, "error")

    /**
     * One send's status. SENT and then DELIVERED arrive under one [ref]: the row of that ref
     * takes the newer status instead of a second row being added.
     */
    fun logSend(ref: String, label: String, channelName: String, status: String) = synchronized(LOCK) {
        val arr = read()
        for (i in arr.length() - 1 downTo 0) {
            val o = arr.getJSONObject(i)
            if (o.optString("kind") == "send" && o.optString("ref") == ref) {
                o.put("status", status).put("ts", System.currentTimeMillis())
                write(arr)
                return
            }
        }
        add("send", channelName, label, status, ref)
    }

    fun logReply(channelName: String, text: String) = add("reply", channelName, text, "reply")

    /** [count] events were reported for the channel. */
    fun logReport(channelName: String, count: Int) = add("report", channelName, count.toString(), null)

    /** Newest first. */
    fun entries(): List<LogEntry> = synchronized(LOCK) {
        val arr = read()
        (arr.length() - 1 downTo 0).map { i ->
            val o = arr.getJSONObject(i)
            LogEntry(
                o.optString("kind"), o.optString("primary"),
                if (o.has("secondary")) o.getString("secondary") else null,
                if (o.has("status")) o.getString("status") else null,
                o.optLong("ts"),
            )
        }
    }

    fun clear() = synchronized(LOCK) { prefs.edit().remove(KEY).apply() }

    private fun add(kind: String, primary: String, secondary: String?, status: String?, ref: String? = null) =
        synchronized(LOCK) {
            val arr = read()
            arr.put(JSONObject().apply {
                put("kind", kind); put("primary", primary)
                if (secondary != null) put("secondary", secondary)
                if (status != null) put("status", status)
                if (ref != null) put("ref", ref)
                put("ts", System.currentTimeMillis())
            })
            // Oldest rows go first once the log is full.
            val keep = JSONArray()
            for (i in maxOf(0, arr.length() - MAX) until arr.length()) keep.put(arr.get(i))
            write(keep)
        }

    private fun read(): JSONArray = JSONArray(prefs.getString(KEY, "[]") ?: "[]")

    private fun write(arr: JSONArray) = prefs.edit().putString(KEY, arr.toString()).apply()

    companion object {
        private const val KEY = "entries"
        private const val MAX = 300
        private val LOCK = Any()
    }
}
