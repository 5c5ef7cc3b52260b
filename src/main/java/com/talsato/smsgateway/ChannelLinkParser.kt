/*
 * Turns pasted text into a ParsedChannel. A clients.json path plus a token query parameter gives
 * slug, token and a base URL made of protocol, host and any non-default port. Otherwise two
 * whitespace-separated words become slug and token. Blank or unmatched input yields null.
 */
package com.talsato.smsgateway

import java.net.URL

/** Parses a channel *clients feed* URL into slug, token and base URL. */
object ChannelLinkParser {
    private val SLUG = Regex("""channels/([A-Za-z0-9-]+)/clients\.json""", RegexOption.IGNORE_CASE)
    private val TOKEN = Regex("""[?&]token=([A-Za-z0-9]+)""")

    fun parse(input: String): ParsedChannel? {
        val s = input.trim()
        if (s.isEmpty()) return null
        val slug = SLUG.find(s)
        val token = TOKEN.find(s)
        if (slug != null && token != null) {
            // If the text does not parse as a URL, only the base URL is null; slug and token are
            // still returned.
            val baseUrl = runCatching {
                val u = URL(s)
                val port = if (u.port > 0 && u.port != u.defaultPort) ":${u.port}" else ""
                "${u.protocol}://${u.host}$port"
            }.getOrNull()
            return ParsedChannel(slug.groupValues[1], token.groupValues[1], baseUrl)
        }
        val parts = s.split(Regex("\\s+"), limit = 2)
        if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
            return ParsedChannel(parts[0].trim(), parts[1].trim(), null)
        }
        return null
    }
}
