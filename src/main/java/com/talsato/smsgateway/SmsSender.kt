package com.talsato.smsgateway

import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.telephony.SmsManager

/**
 * Sends SMS from a specific SIM — by the subscription id. The send is asynchronous: this returns
 * true if the send was successfully passed to the system's SMS manager.
 *
 * [sentIntent]/[deliveredIntent] are set as PendingIntents — Android broadcasts the result of
 * sending (SENT) and delivery (DELIVERED) into them.
 */
object SmsSender {

    /** SmsManager bound to a specific SIM (subscription). */
    fun managerFor(context: Context, subscriptionId: Int): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+ derives the SIM-bound manager from the system service; the static factory is
            // deprecated there.
            context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }

    /** Sends without delivery confirmation. */
    fun send(context: Context, subscriptionId: Int, destination: String, body: String): Boolean =
        sendWithReceipts(context, subscriptionId, destination, body, null, null)

    /**
     * Sends a message from the specified SIM and reports the result to [sentIntent]/[deliveredIntent].
     * Returns false if the send could not be initiated at all.
     */
    fun sendWithReceipts(
        context: Context,
        subscriptionId: Int,
        destination: String,
        body: String,
        sentIntent: PendingIntent?,
        deliveredIntent: PendingIntent?,
    ): Boolean {
        // Blank input is rejected before the SIM manager is touched.
        if (destination.isBlank() || body.isBlank()) return false
        return try {
            val manager = managerFor(context, subscriptionId)
            // Splits the body into parts that fit the per-SMS size limit.
            val parts = manager.divideMessage(body)
            if (parts.size > 1) {
                // Every part gets the same PendingIntent, so the result receiver fires once per
                // part.
                manager.sendMultipartTextMessage(
                    destination,
                    null,
                    parts,
                    sentIntent?.let { intent -> ArrayList<PendingIntent>(parts.size).apply { repeat(parts.size) { add(intent) } } },
                    deliveredIntent?.let { intent -> ArrayList<PendingIntent>(parts.size).apply { repeat(parts.size) { add(intent) } } },
                )
            } else {
                // With null intents, no SENT/DELIVERED broadcast follows.
                manager.sendTextMessage(destination, null, body, sentIntent, deliveredIntent)
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
