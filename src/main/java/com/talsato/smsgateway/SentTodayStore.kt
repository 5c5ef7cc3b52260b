package com.talsato.smsgateway

import android.content.Context
import android.content.SharedPreferences

import java.time.LocalDate

import org.json.JSONObject

/**
 * Persistent record of sends per key and date.
 *
 * Map shape: { "<slug>|<parking_code>": "<date>" }.
 */
class SentTodayStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("dc_sms_sent", Context.MODE_PRIVATE)

    fun wasSentOn(key: String, date: String): Boolean = synchronized(LOCK) { read().optString(key, "") == date }

    fun mark(key: String, date: String) = synchronized(LOCK) {
        val map = read()
        // Each key holds one date, and marking again overwrites it.
        map.put(key, date)
        prefs.edit().putString(KEY, map.toString()).apply()
    }

    /** Remove a mark. */
    fun unmark(key: String) = synchronized(LOCK) {
        val map = read()
        // Prefs are written only when the key exists.
        if (map.has(key)) {
            map.remove(key)
            prefs.edit().putString(KEY, map.toString()).apply()
        }
    }

    /** Drop every key that isn't for [date]. */
    fun pruneExcept(date: String) = synchronized(LOCK) {
        val map = read()
        val keep = JSONObject()
        val keys = map.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // Only entries dated [date] are kept, so the map holds at most one day's keys.
            if (map.optString(k) == date) keep.put(k, date)
        }
        prefs.edit().putString(KEY, keep.toString()).apply()
    }

    private fun read(): JSONObject = JSONObject(prefs.getString(KEY, "{}") ?: "{}")

    companion object {
        private const val KEY = "sent"
        // One lock for every instance: the send run, the result receiver and the sent-box scan
        // each make their own.
        private val LOCK = Any()

        fun keyFor(slug: String, parkingCode: String) = "$slug|$parkingCode"

        // Returns ISO yyyy-MM-dd in the device's default time zone.
        fun today(): String = LocalDate.now().toString()
    }
}
