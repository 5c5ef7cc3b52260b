/*
 * Runs ReportFlusher.flush as background work.
 */
package com.talsato.smsgateway

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Leert den Report-Puffer im Hintergrund.
 */
class ReportFlushWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        ReportFlusher.flush(applicationContext)
        // Success is returned even when uploads fail; unsent entries stay buffered for a later
        // run.
        return Result.success()
    }
}
