package com.talsato.smsgateway

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Reports this phone's charging state and battery level to the server for every linked
 * channel. [reportIfDue] self-throttles so the status is sent at most about once per hour.
 */
object DeviceStatus {
    private const val PREFS = "dc_sms_device"
    private const val KEY_ID = "device_id"
    private const val KEY_LAST = "last_report_ms"

    private const val INTERVAL_MS = 55 * 60 * 1000L   // ~an hour between reports

    /** Reports now, but only if the last report was ≥ [INTERVAL_MS] ago. */
    fun reportIfDue(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (System.currentTimeMillis() - prefs.getLong(KEY_LAST, 0L) < INTERVAL_MS) return
        report(context)
    }

    /** Posts one status to every linked channel. Best-effort; exceptions are swallowed. */
    fun report(context: Context) {
        try {
            val cfg = ConfigStore(context)
            if (!cfg.isReady) return
            val (battery, charging) = readBattery(context)
            val body = JSONObject().apply {
                if (battery != null) put("battery", battery)
                put("charging", charging)
                put("device_id", deviceId(context))
                put("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
                put("app_version", appVersion(context))
            }.toString()

            var anyOk = false
            for (ch in cfg.channels) {
                if (post(cfg.baseUrl, ch.slug, ch.token, body)) anyOk = true
            }
            // Stamp only on success, so an offline pass retries next time.
            if (anyOk) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putLong(KEY_LAST, System.currentTimeMillis()).apply()
            }
        } catch (e: Exception) {
        }
    }

    /** (battery %, charging). Battery is null if the OS hasn't reported a level yet. */
    private fun readBattery(context: Context): Pair<Int?, Boolean> {
        val i = context.applicationContext.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val level = i?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = i?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = i?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val plugged = (i?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        val pct = if (level >= 0 && scale > 0) (level * 100) / scale else null
        val charging = plugged ||
            status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        return pct to charging
    }

    /** Stable per-install id, created and stored on first use. */
    private fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_ID, null)?.let { return it }
        return UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ID, it).apply() }
    }

    private fun appVersion(context: Context): String = try {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }

    /** POST one status to one channel. Returns true on a 2xx response. Blocking — call
     *  off the main thread. */
    @Throws(IOException::class)
    private fun post(baseUrl: String, slug: String, token: String, body: String): Boolean {
        val url = URL("${baseUrl.trimEnd('/')}/api/channels/$slug/device")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        return try {
            conn.outputStream.use { it.write(body.toByteArray()) }
            conn.responseCode in 200..299
        } catch (e: Exception) {
            false
        } finally { conn.disconnect() }
    }
}
