package com.talsato.smsgateway

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Background task: asks the server for the latest APK version and, if newer than the installed
 * version, posts an update notification.
 */
class UpdateCheckWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // A missing response counts as success so WorkManager does not retry; the next scheduled
        // run checks again.
        val info = UpdateManager.fetchLatest(ConfigStore(ctx).baseUrl)
            ?: return Result.success() // no update info available
        if (UpdateManager.isNewer(ctx, info)) {
            UpdateManager.postUpdateNotification(ctx, info)
        }
        return Result.success()
    }
}
