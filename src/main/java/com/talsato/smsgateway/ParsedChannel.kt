/*
 * Holds a channel's slug and token, plus an optional base URL.
 */
package com.talsato.smsgateway

data class ParsedChannel(val slug: String, val token: String, val baseUrl: String?)
