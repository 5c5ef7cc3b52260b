package com.talsato.smsgateway

/**
 * One row of the activity log. [kind] is "info", "send", "reply" or "report"; [status] picks the
 * label and colour on the main screen ("sent", "delivered", "failed", "undelivered", "reply",
 * "error" or null).
 */
data class LogEntry(
    val kind: String,
    val primary: String,
    val secondary: String?,
    val status: String?,
    val ts: Long,
)
