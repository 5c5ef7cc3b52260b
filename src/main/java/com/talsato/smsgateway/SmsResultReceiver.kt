package com.talsato.smsgateway

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the sending result (SENT/DELIVERED) and reports it back to the server in the channel's event history.
 */
class SmsResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val slug = intent.getStringExtra(EXTRA_SLUG) ?: return
        val ref = intent.getStringExtra(EXTRA_REF) ?: return
        val address = intent.getStringExtra(EXTRA_ADDRESS)
        val body = intent.getStringExtra(EXTRA_BODY)
        // getLongExtra cannot return null, so -1 marks a missing id and any negative value becomes
        // null.
        val clientId = intent.getLongExtra(EXTRA_CLIENT_ID, -1L).takeIf { it >= 0 }
        val parking = intent.getStringExtra(EXTRA_PARKING)
        val car = intent.getStringExtra(EXTRA_CAR)
        // Sends built without retry info count as attempt 1 of 1.
        val attempt = intent.getIntExtra(EXTRA_ATTEMPT, 1)
        val maxAttempts = intent.getIntExtra(EXTRA_MAX_ATTEMPTS, 1)

        val status = when (intent.action) {
            // resultCode is set by the SMS manager; anything other than RESULT_OK counts as a
            // failure.
            ACTION_SENT -> if (resultCode == Activity.RESULT_OK) "sent" else "failed"
            ACTION_DELIVERED -> if (resultCode == Activity.RESULT_OK) "delivered" else "undelivered"
            else -> return
        }

        // Report the send outcome to the reply tracker.
        if (intent.action == ACTION_SENT) ReplyTracker.onSendResult(ref, resultCode == Activity.RESULT_OK)

        // The message was actually sent — remember it's ours (for manual send detection).
        if (intent.action == ACTION_SENT && resultCode == Activity.RESULT_OK && body != null) {
            ManualSendWatcher.OwnSends(context).record(body, System.currentTimeMillis())
        }
        // The send failed — drop today's "sent" mark so the car can be sent again.
        if (intent.action == ACTION_SENT && resultCode != Activity.RESULT_OK && parking != null) {
            // Only a SENT failure clears the mark; an undelivered report keeps it, because the
            // message did leave the phone.
            SentTodayStore(context).unmark(SentTodayStore.keyFor(slug, parking))
        }

        val event = reportEvent(slug, ref, "out", address, body, status, clientId, parking)
        event.put("attempt", attempt)
        event.put("max_attempts", maxAttempts)
        ReportStore(context).append(event)

        // Add the result of this send into the shared channel log.
        val channelName = ConfigStore(context).channels.find { it.slug == slug }?.name?.ifBlank { null } ?: slug
        // The log label prefers the car number, then the parking code, then a dash. A send run
        // passes a blank car number for a car that has none.
        LogStore(context).logSend(ref, car?.ifBlank { null } ?: parking ?: "—", channelName, status)

        Scheduler.flushSoon(context)
    }

    companion object {
        const val ACTION_SENT = "com.talsato.smsgateway.SMS_SENT"
        const val ACTION_DELIVERED = "com.talsato.smsgateway.SMS_DELIVERED"

        private const val EXTRA_SLUG = "slug"
        private const val EXTRA_REF = "ref"
        private const val EXTRA_ADDRESS = "address"
        private const val EXTRA_BODY = "body"
        private const val EXTRA_CLIENT_ID = "client_id"
        private const val EXTRA_PARKING = "parking_code"
        private const val EXTRA_CAR = "car_number"
        private const val EXTRA_ATTEMPT = "attempt"
        private const val EXTRA_MAX_ATTEMPTS = "max_attempts"

        /** Creates a pair of PendingIntents (SENT/DELIVERED) for a specific send. */
        fun pendingIntents(
            context: Context,
            requestCode: Int,
            slug: String,
            ref: String,
            address: String,
            body: String,
            clientId: Long?,
            parkingCode: String?,
            carNumber: String?,
            attempt: Int = 1,
            maxAttempts: Int = 1,
        ): Pair<PendingIntent, PendingIntent> {
            fun build(action: String, code: Int): PendingIntent {
                val intent = Intent(context, SmsResultReceiver::class.java).apply {
                    this.action = action
                    putExtra(EXTRA_SLUG, slug)
                    putExtra(EXTRA_REF, ref)
                    putExtra(EXTRA_ADDRESS, address)
                    putExtra(EXTRA_BODY, body)
                    // Optional values are left out instead of stored as null; the reader treats a
                    // missing extra as absent.
                    if (clientId != null) putExtra(EXTRA_CLIENT_ID, clientId)
                    if (parkingCode != null) putExtra(EXTRA_PARKING, parkingCode)
                    if (carNumber != null) putExtra(EXTRA_CAR, carNumber)
                    putExtra(EXTRA_ATTEMPT, attempt)
                    putExtra(EXTRA_MAX_ATTEMPTS, maxAttempts)
                }
                // PendingIntents match on request code and action, not on extras.
                // FLAG_UPDATE_CURRENT replaces the extras of a matching one, so a reused
                // requestCode would report the newer send's data.
                return PendingIntent.getBroadcast(
                    context,
                    code,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
            // Each send gets its own pair of codes, e.g. requestCode 5 gives 10 and 11 and 6 gives
            // 12 and 13, so codes never overlap between sends.
            return build(ACTION_SENT, requestCode * 2) to build(ACTION_DELIVERED, requestCode * 2 + 1)
        }
    }
}
