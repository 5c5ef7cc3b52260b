/*
 * Keeps an offline copy of channel feeds as one JSON object string in SharedPreferences, with an
 * entry for each slug. put flattens every client's cars into a single array, then reads, changes
 * and rewrites the whole object. channels parses that object back into CachedChannel values, so
 * the grouping of cars by client is lost. Both methods are synchronized on the instance, which
 * keeps concurrent read-modify-write cycles on the same FeedCache from overwriting each other.
 */
package com.talsato.smsgateway

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Offline copy of each channel's last stored feed. Values are JSON, keyed by slug.
 */
class FeedCache(context: Context) {

    private val prefs = context.getSharedPreferences("dc_sms_feed_cache", Context.MODE_PRIVATE)

    @Synchronized
    @Throws(JSONException::class)
    fun put(slug: String, feed: ChannelFeed) {
        val cars = JSONArray()
        for (c in feed.clients) for (car in c.cars) {
            cars.put(JSONObject().apply {
                put("code", car.parkingCode)
                put("msg", car.message)
                put("car", car.carNumber)
                // Only positive ids are stored, so a clientId of zero or below comes back from
                // channels() as null.
                if (c.clientId > 0) put("client", c.clientId)
            })
        }
        // The whole map is rewritten, so a second put for the same slug replaces that slug's
        // earlier entry completely.
        val all = read()
        all.put(slug, JSONObject().apply {
            // A null destination is stored as an empty string, so channels() returns "" and not
            // null.
            put("dest", feed.destinationNumber ?: "")
            feed.simSlot?.let { put("slot", it) }
            put("cars", cars)
        })
        prefs.edit().putString(KEY, all.toString()).apply()
    }

    data class CachedCar(
        val parkingCode: String,
        val message: String,
        val carNumber: String,
        val clientId: Long?
    )

    data class CachedChannel(
        val slug: String,
        val destination: String,
        val simSlot: Int?,
        val cars: List<CachedCar>
    )

    @Synchronized
    @Throws(JSONException::class)
    fun channels(): List<CachedChannel> {
        val all = read()
        val out = mutableListOf<CachedChannel>()
        val keys = all.keys()
        while (keys.hasNext()) {
            val slug = keys.next()
            val o = all.getJSONObject(slug)
            // If an entry has no cars array, the channel is read back with an empty car list.
            val arr = o.optJSONArray("cars") ?: JSONArray()
            val cars = (0 until arr.length()).map {
                val c = arr.getJSONObject(it)
                CachedCar(
                    c.optString("code"),
                    c.optString("msg"),
                    c.optString("car"),
                    if (c.has("client")) c.optLong("client") else null
                )
            }
            out.add(CachedChannel(
                slug = slug,
                destination = o.optString("dest"),
                simSlot = if (o.has("slot")) o.optInt("slot") else null,
                cars = cars
            ))
        }
        return out
    }

    /**
     * Falls back to an empty object when nothing is stored yet; stored text that does not parse
     * throws JSONException.
     */
    @Throws(JSONException::class)
    private fun read(): JSONObject = JSONObject(prefs.getString(KEY, "{}") ?: "{}")

    companion object {
        private const val KEY = "feeds"
    }
}
