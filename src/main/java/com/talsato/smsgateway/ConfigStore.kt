package com.talsato.smsgateway

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * App configuration persisted in SharedPreferences: the server base URL, the run
 * schedule and the list of linked channels (slug + token each) in [channels].
 */
class ConfigStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("dc_sms_gateway", Context.MODE_PRIVATE)

    /** Base URL of the server. */
    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, "")!!.trimEnd('/')
        set(value) { prefs.edit().putString(KEY_BASE_URL, value.trim().trimEnd('/')).apply() }

    /** Daily run time (24h). */
    var hour: Int
        get() = prefs.getInt(KEY_HOUR, 7)
        set(value) { prefs.edit().putInt(KEY_HOUR, value).apply() }

    var minute: Int
        get() = prefs.getInt(KEY_MINUTE, 0)
        set(value) { prefs.edit().putInt(KEY_MINUTE, value).apply() }

    var language: String
        get() = prefs.getString(KEY_LANG, "") ?: ""
        set(value) { prefs.edit().putString(KEY_LANG, value).apply() }

    /** Duplicate guard for SIM 1 (on by default). */
    var duplicateGuard: Boolean
        get() = prefs.getBoolean(KEY_DUP_GUARD, true)
        set(value) { prefs.edit().putBoolean(KEY_DUP_GUARD, value).apply() }

    /**
     * Seconds to wait between consecutive SMS for SIM 1, and the fallback for SIM 2 when
     * it has no value of its own.
     *
     * Stored in seconds. An installation that still holds the old whole-minute value
     * (KEY_INTERVAL_MIN) is migrated; one with neither gets 60 s.
     */
    var intervalSeconds: Int
        get() = when {
            prefs.contains(KEY_INTERVAL_SEC) ->
                prefs.getInt(KEY_INTERVAL_SEC, 60).coerceAtLeast(1)
            prefs.getInt(KEY_INTERVAL_MIN, 0) > 0 ->   // migrate the old minute-based value
                (prefs.getInt(KEY_INTERVAL_MIN, 0) * 60).coerceAtLeast(1)
            else -> 60
        }
        set(value) { prefs.edit().putInt(KEY_INTERVAL_SEC, value.coerceAtLeast(1)).apply() }

    /** The processed channel list (slug + token each), stored as JSON. */
    var channels: List<ChannelRef>
        get() {
            val arr = JSONArray(prefs.getString(KEY_CHANNELS, "[]") ?: "[]")
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                ChannelRef(o.optString("slug"), o.optString("token"), o.optString("name", ""))
            }
        }
        set(value) {
            val arr = JSONArray()
            value.forEach { arr.put(JSONObject().put("slug", it.slug).put("token", it.token).put("name", it.name)) }
            prefs.edit().putString(KEY_CHANNELS, arr.toString()).apply()
        }

    // ---- Per-slot (dual SIM) overrides ------------------------------------------------
    // Slot 1 always uses the settings above. Slot 2 gets its own time / interval / guard,
    // each *falling back to the slot-1 value* until it is set, so SIM 2 mirrors SIM 1
    // out of the box.

    var sim2Hour: Int
        get() = prefs.getInt(KEY_SIM2_HOUR, hour)
        set(value) { prefs.edit().putInt(KEY_SIM2_HOUR, value).apply() }

    var sim2Minute: Int
        get() = prefs.getInt(KEY_SIM2_MINUTE, minute)
        set(value) { prefs.edit().putInt(KEY_SIM2_MINUTE, value).apply() }

    var sim2IntervalSeconds: Int
        get() = prefs.getInt(KEY_SIM2_INTERVAL_SEC, intervalSeconds).coerceAtLeast(1)
        set(value) { prefs.edit().putInt(KEY_SIM2_INTERVAL_SEC, value.coerceAtLeast(1)).apply() }

    var sim2DuplicateGuard: Boolean
        get() = prefs.getBoolean(KEY_SIM2_DUP_GUARD, duplicateGuard)
        set(value) { prefs.edit().putBoolean(KEY_SIM2_DUP_GUARD, value).apply() }

    /** Time / interval / guard for one slot (1 = the shared defaults, 2 = the override). */
    fun hourFor(slot: Int): Int = if (slot == 2) sim2Hour else hour
    fun minuteFor(slot: Int): Int = if (slot == 2) sim2Minute else minute
    fun intervalSecondsFor(slot: Int): Int = if (slot == 2) sim2IntervalSeconds else intervalSeconds
    fun duplicateGuardFor(slot: Int): Boolean = if (slot == 2) sim2DuplicateGuard else duplicateGuard

    val isReady: Boolean get() = baseUrl.isNotBlank() && channels.isNotEmpty()

    companion object {
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_CHANNELS = "channels"
        private const val KEY_HOUR = "hour"
        private const val KEY_MINUTE = "minute"
        private const val KEY_LANG = "language"
        private const val KEY_DUP_GUARD = "dup_guard"
        private const val KEY_INTERVAL_MIN = "interval_minutes"   // legacy (minutes), kept for migration
        private const val KEY_INTERVAL_SEC = "interval_seconds"   // delay between SMS, in seconds
        private const val KEY_SIM2_HOUR = "sim2_hour"
        private const val KEY_SIM2_MINUTE = "sim2_minute"
        private const val KEY_SIM2_INTERVAL_SEC = "sim2_interval_seconds"
        private const val KEY_SIM2_DUP_GUARD = "sim2_dup_guard"
    }
}
