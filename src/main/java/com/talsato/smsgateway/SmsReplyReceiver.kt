package com.talsato.smsgateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.util.UUID

/**
 * Receives incoming SMS and reports them back to the server as `type=in` events.
 *
 * It identifies the channel by the phone's subscription id (SIM) and looks up the slug. If the
 * message arrived on a SIM not used by any gateway channel, it is ignored.
 */
class SmsReplyReceiver : BroadcastReceiver() {

    /**
     * Only SMS_RECEIVED broadcasts are handled; other actions are ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (messages.isNullOrEmpty()) return

        // Subscription (SIM) on which the message arrived.
        val subId = intent.getIntExtra(
            "subscription",
            intent.getIntExtra("android.telephony.extra.SUBSCRIPTION_INDEX", -1),
        )
        // The "subscription" extra wins, then SUBSCRIPTION_INDEX; with neither present the value
        // is -1 and the SIM is unknown, so the message is dropped.
        if (subId < 0) return

        val slug = RuntimeStore(context).slugForSub(subId) ?: return // no gateway channel on this SIM

        // Parts of a multi-part message share the sender — concatenate them.
        val sender = messages[0].displayOriginatingAddress ?: messages[0].originatingAddress
        // A part with a null body adds nothing instead of the text "null".
        val text = messages.joinToString(separator = "") { it.messageBody ?: "" }

        // 1) History — a `received` event is a reply addressed to the channel.
        // Incoming SMS carry no server ref, so each one gets a fresh random item id.
        val itemId = UUID.randomUUID().toString()
        ReportStore(context).append(reportEvent(slug, itemId, "in", sender, text, "received"))

        // 2) Reply tracking and answer logging.
        ReplyTracker.onReply(slug, sender, text, System.currentTimeMillis())
        // Falls back to the slug when the channel is missing or its name is blank.
        val channelName = ConfigStore(context).channels.firstOrNull { it.slug == slug }
            ?.name?.ifBlank { null } ?: slug
        LogStore(context).logReply(channelName, text)

        Scheduler.flushSoon(context)
    }
}
