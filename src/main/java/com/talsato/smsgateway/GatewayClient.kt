/*
 * Talks to the gateway over HttpURLConnection, building every URL from the base URL with its
 * trailing slashes trimmed plus the channel slug, and sending the token as a Bearer header. fetch
 * runs fetchBody and hands the text to ChannelFeed.fromJson. fetchBody throws HttpException on any
 * non-2xx status, while postReport returns the status and leaves checking it to the caller.
 */
package com.talsato.smsgateway

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONException

/** Fetches clients.json from the gateway, authenticated by the channel token. */
class GatewayClient {

    class HttpException(val code: Int, message: String) : Exception(message)

    @Throws(HttpException::class, IOException::class, JSONException::class)
    fun fetch(baseUrl: String, ref: ChannelRef): ChannelFeed =
        ChannelFeed.fromJson(fetchBody(baseUrl, ref))

    /** Raw clients.json body. */
    @Throws(HttpException::class, IOException::class)
    fun fetchBody(baseUrl: String, ref: ChannelRef): String {
        /**
         * trimEnd removes every trailing slash, so a base of "x//" becomes
         * "x/api/channels/<slug>/clients.json".
         */
        val url = URL(baseUrl.trimEnd('/') + "/api/channels/${ref.slug}/clients.json")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Timeouts are in milliseconds: 20 s to connect and 30 s for each read.
            connectTimeout = 20_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer ${ref.token}")
        }
        try {
            // Reading responseCode sends the request, and network failures surface here as
            // IOException.
            val code = conn.responseCode
            if (code !in 200..299) {
                // An error code with no body has no error stream, and its input stream throws.
                val err = (conn.errorStream ?: runCatching { conn.inputStream }.getOrNull())
                    ?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
                // Only the first 200 characters of the error body go into the message.
                throw HttpException(code, "HTTP $code: ${err.take(200)}")
            }
            return conn.inputStream.bufferedReader().use(BufferedReader::readText)
        } finally {
            // Runs on success, on HttpException and on I/O failure alike.
            conn.disconnect()
        }
    }

    /** POSTs a report payload and returns the HTTP status code. */
    @Throws(IOException::class)
    fun postReport(baseUrl: String, slug: String, token: String, jsonPayload: String): Int {
        val url = URL(baseUrl.trimEnd('/') + "/api/channels/$slug/report")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            // The payload is encoded as UTF-8 and the stream is closed before the status is read.
            conn.outputStream.use { it.write(jsonPayload.toByteArray(Charsets.UTF_8)) }
            // The response body is never read, and a non-2xx status is returned rather than
            // thrown.
            return conn.responseCode
        } finally {
            conn.disconnect()
        }
    }
}
