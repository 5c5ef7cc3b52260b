package com.talsato.smsgateway

import java.util.concurrent.atomic.AtomicInteger

/**
 * Issues requestCodes for PendingIntents from a monotonic counter.
 *
 * The counter is seeded from wall-clock seconds at process start so codes are
 * unlikely to repeat across restarts.
 */
object RequestCodes {
    /** Seed derived from the current time; the counter increments from there. */
    private val counter = AtomicInteger(
        ((System.currentTimeMillis() / 1000L) % 200_000L).toInt() * 4 + 1_000,
    )

    /** Next id; the counter wraps back to 1000 once it passes 900 000 000. */
    fun next(): Int {
        // The seed is (secs % 200000) * 4 + 1000, which is 1000 to 800996.
        val n = counter.incrementAndGet()
        // The value past the limit is still returned once. The next call yields 1001.
        if (n > 900_000_000) counter.set(1_000)
        return n
    }
}
