@file:JvmName("ReportStoreKt")

package com.talsato.smsgateway

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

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
