package com.talsato.smsgateway

/** One linked channel: its slug, access token and display name. */
data class ChannelRef(val slug: String, val token: String, val name: String = "")
