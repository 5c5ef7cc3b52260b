package com.talsato.smsgateway

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/**
 * Small runtime state store: subscription id → slug map, and per-mode
 * last run dates.
 */
class RuntimeStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("dc_sms_runtime", Context.MODE_PRIVATE)

    fun setSlugForSub(subId: Int, slug: String) {
        val map = readMap()
        // JSON keys are strings, so the id is stored as its decimal text. Setting the same id
        // again overwrites its slug.
        map.put(subId.toString(), slug)
        prefs.edit().putString(KEY, map.toString()).apply()
    }

    fun slugForSub(subId: Int): String? {
        val map = readMap()
        // Returns null when the id was never mapped.
        return if (map.has(subId.toString())) map.getString(subId.toString()) else null
    }

    /** Stored last run date for [mode], or null if none. */
    fun lastRunDate(mode: String): String? = prefs.getString("${KEY_LAST_RUN}_$mode", null)

    /**
     * Each mode gets its own key, "last_run_date_<mode>".
     */
    fun setLastRunDate(mode: String, date: String) =
        prefs.edit().putString("${KEY_LAST_RUN}_$mode", date).apply()

    private fun readMap(): JSONObject = JSONObject(prefs.getString(KEY, "{}") ?: "{}")

    companion object {
        private const val KEY = "submap"
        private const val KEY_LAST_RUN = "last_run_date"
    }
}
