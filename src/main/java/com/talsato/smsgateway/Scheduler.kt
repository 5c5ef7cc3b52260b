/*
 * Enqueues the report flush, heartbeat and update-check workers with WorkManager under fixed
 * unique names, so repeated calls replace or update existing work instead of stacking copies. The
 * one-time flushes share one name with REPLACE, so flushSoon and flushNow cancel whichever flush
 * is still pending. The periodic flush runs under its own name and is left alone by them.
 */
package com.talsato.smsgateway

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/** Centralised WorkManager scheduling — every unique name lives here. */
object Scheduler {

    /**
     * Shared by flushSoon and flushNow. Each enqueue under this name cancels a flush that is still
     * waiting, so calling flushSoon again within 8 seconds restarts the delay.
     */
    const val FLUSH = "dc_sms_flush"
    const val FLUSH_PERIODIC = "dc_sms_flush_periodic"
    const val HEARTBEAT = "dc_sms_heartbeat"
    const val UPDATE_CHECK = "dc_sms_update_check"

    /**
     * Built fresh for each request. CONNECTED holds the work until the device has any network
     * connection, of whatever kind.
     */
    private fun constraints() = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /** One-time flush after an 8-second delay, replacing any pending one. */
    fun flushSoon(context: Context) {
        val req = OneTimeWorkRequestBuilder<ReportFlushWorker>()
            .setInitialDelay(8, TimeUnit.SECONDS)
            .setConstraints(constraints())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(FLUSH, ExistingWorkPolicy.REPLACE, req)
    }

    /** Immediate flush, replacing any pending one. */
    fun flushNow(context: Context) {
        val req = OneTimeWorkRequestBuilder<ReportFlushWorker>()
            .setConstraints(constraints())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(FLUSH, ExistingWorkPolicy.REPLACE, req)
    }

    /** Periodic flush every 30 minutes while connected. */
    fun schedulePeriodicFlush(context: Context) {
        // UPDATE applies this spec to a periodic flush that is already enqueued, rather than
        // keeping the old one or starting a second.
        val req = PeriodicWorkRequestBuilder<ReportFlushWorker>(30, TimeUnit.MINUTES)
            .setConstraints(constraints())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(FLUSH_PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, req)
    }

    /** Heartbeat every 15 minutes, not network-constrained. */
    fun scheduleHeartbeat(context: Context) {
        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        val req = PeriodicWorkRequestBuilder<HeartbeatWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(HEARTBEAT, ExistingPeriodicWorkPolicy.UPDATE, req)
    }

    /** Periodic update check every 6 hours. */
    fun scheduleUpdateCheck(context: Context) {
        val req = PeriodicWorkRequestBuilder<UpdateCheckWorker>(6, TimeUnit.HOURS)
            .setConstraints(constraints())
            .build()
        // KEEP leaves an existing update check untouched, so a changed interval here takes effect
        // only once that work is gone.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(UPDATE_CHECK, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /** Cancels the flush and heartbeat work and the daily alarm. */
    fun cancelAll(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(FLUSH)
        WorkManager.getInstance(context).cancelUniqueWork(FLUSH_PERIODIC)
        WorkManager.getInstance(context).cancelUniqueWork(HEARTBEAT)
        AlarmScheduler.cancelDaily(context)
    }
}
