package com.talsato.smsgateway

import android.content.Context
import android.telephony.SubscriptionManager

/**
 * Resolves a subscription id for an outbound message from an ICCID and/or a
 * 1-based SIM slot. Returns null when no active SIM matches.
 */
object SimResolver {

    data class Sim(val subscriptionId: Int, val slot: Int, val iccid: String?, val number: String?)

    /** Active SIMs on this device; unreadable or blank ICCID/number become null. */
    fun activeSims(context: Context): List<Sim> {
        val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
            as? SubscriptionManager ?: return emptyList()
        /**
         * The list can be null, which is treated as no SIMs.
         */
        val subs = sm.activeSubscriptionInfoList ?: return emptyList()
        /**
         * Slot is 1-based, so simSlotIndex 0 becomes 1. Reading the ICCID or number can throw
         * without permission, so failures become null.
         */
        return subs.map {
            Sim(
                subscriptionId = it.subscriptionId,
                slot = it.simSlotIndex + 1,
                iccid = runCatching { it.iccId }.getOrNull()?.takeIf { s -> s.isNotBlank() },
                number = runCatching { it.number }.getOrNull()?.takeIf { s -> s.isNotBlank() },
            )
        }
    }

    /**
     * Subscription id matching [iccid] or, failing that, [slot].
     * Null when neither matches a SIM on this device.
     */
    fun resolve(context: Context, iccid: String?, slot: Int?): Int? {
        val sims = activeSims(context)
        if (sims.isEmpty()) return null
        if (!iccid.isNullOrBlank()) {
            // An ICCID match wins over the slot. An ICCID with no match falls through to the slot
            // check.
            sims.firstOrNull { it.iccid == iccid }?.let { return it.subscriptionId }
        }
        // A null slot with no ICCID match yields null.
        if (slot != null) sims.firstOrNull { it.slot == slot }?.let { return it.subscriptionId }
        return null
    }
}
