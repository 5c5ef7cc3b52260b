package com.talsato.smsgateway

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One channel's parsed clients.json: where and from which SIM to send, the retry policy,
 * the free dates and the clients with their cars.
 */
data class ChannelFeed(
    val clients: List<ClientFeed>,
    val destinationNumber: String?,
    /** 1-based SIM slot, or null when the channel names none. */
    val simSlot: Int?,
    val simIccid: String?,
    val retryAfterMinutes: Int = 5,
    val retryMax: Int = 0,
    val freeDates: List<String> = emptyList(),
) {
    /** Cars of all clients. */
    val carCount: Int get() = clients.sumOf { it.cars.size }

    companion object {
        /** Parses a clients.json body; throws [JSONException] on a body that is not a feed. */
        @Throws(JSONException::class)
        fun fromJson(body: String): ChannelFeed {
            val o = JSONObject(body)
            val arr = o.getJSONArray("clients")
            val clients = (0 until arr.length()).map { i ->
                val c = arr.getJSONObject(i)
                val cars = c.optJSONArray("cars") ?: JSONArray()
                ClientFeed(
                    clientId = c.optLong("client_id", 0L),
                    clientName = c.optString("client_name", ""),
                    mobileNumber = c.stringOrNull("mobile_number"),
                    cars = (0 until cars.length()).map { j ->
                        val car = cars.getJSONObject(j)
                        Car(car.optString("parking_code"), car.optString("message"), car.optString("car_number"))
                    },
                )
            }
            val free = o.optJSONArray("free_dates") ?: JSONArray()
            return ChannelFeed(
                clients = clients,
                destinationNumber = o.stringOrNull("destination_number"),
                simSlot = if (o.isNull("sim_slot")) null else o.getInt("sim_slot"),
                simIccid = o.stringOrNull("sim_iccid"),
                retryAfterMinutes = o.optInt("retry_after_minutes", 5),
                retryMax = o.optInt("retry_max", 0),
                freeDates = (0 until free.length()).map { free.getString(it) },
            )
        }

        private fun JSONObject.stringOrNull(key: String): String? =
            if (isNull(key)) null else getString(key).ifBlank { null }
    }
}
