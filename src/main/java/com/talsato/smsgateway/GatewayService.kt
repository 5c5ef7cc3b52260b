/*
 * Keeps the gateway alive as a foreground service and runs its long jobs off the main thread.
 * Every start command, whatever its action, refreshes the foreground notification, re-arms the
 * daily alarms and heartbeat, registers the manual-send watcher and starts a background scan and
 * status report. An intent action adds either a pre-send check or a send batch, each on its own
 * thread under a timed partial wake lock. The batchRunning flag allows one batch at a time, and
 * the shared notification shows its progress until it ends.
 */
package com.talsato.smsgateway

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the gateway running. Send batches and
 * pre-send checks run on their own threads, each under a partial wake lock.
 */
class GatewayService : Service() {

  /**
   * Set on the main thread in onStartCommand and cleared on the batch thread, hence volatile;
   * while true, further RUN_BATCH requests are dropped, not queued.
   */
  @Volatile private var batchRunning = false

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The data-sync foreground type is passed only on API 29 and above; older versions get 0.
    val fgType = if (Build.VERSION.SDK_INT >= 29)
      ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
    ServiceCompat.startForeground(
      this, NOTIF_ID, buildNotification(getString(R.string.svc_active)), fgType,
    )
    // Re-arm the daily alarms and the heartbeat.
    AlarmScheduler.scheduleDaily(applicationContext)
    Scheduler.scheduleHeartbeat(applicationContext)
    // Register the manual-send watcher, then scan for manual sends and report
    // the device status in the background.
    ManualSendWatcher.register(applicationContext)
    Thread {
      ManualSendWatcher.scanSafely(applicationContext)
      DeviceStatus.reportIfDue(applicationContext)
    }.start()

    if (intent?.action == ACTION_PRECHECK) {
      // A missing mode falls back to "all" and a missing minutes_before to 0.
      val mode = intent.getStringExtra("mode") ?: "all"
      val minutesBefore = intent.getIntExtra("minutes_before", 0)
      Thread {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Not reference-counted, so one release frees it; the 5-minute timeout frees it if the
        // check hangs, which is why the release is guarded by isHeld.
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dc-sms:precheck")
          .apply { setReferenceCounted(false); acquire(5 * 60_000L) }
        try {
          PreSendCheck.run(applicationContext, mode, minutesBefore)
        } catch (e: Exception) {
          LogStore(applicationContext).logError(
            "pre-send check: " + (e.message ?: e.javaClass.simpleName)
          )
        } finally {
          if (wl.isHeld) wl.release()
        }
      }.start()
    }

    // The check and the set both run on the main thread, so two quick RUN_BATCH starts cannot both
    // pass; the second gets only the common startup steps above.
    if (intent?.action == ACTION_RUN_BATCH && !batchRunning) {
      batchRunning = true
      val mode = intent.getStringExtra("mode") ?: "all"
      Thread {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dc-sms:batch")
          .apply { setReferenceCounted(false); acquire(2 * 60 * 60_000L) }
        try {
          updateNotification(getString(R.string.svc_working))
          // The callback pushes each progress text from the batch into the ongoing notification.
          SendEngine.runBatch(applicationContext, mode) { updateNotification(it) }
        } catch (e: Exception) {
          LogStore(applicationContext).append(
            "✗ run error: " + (e.message ?: e.javaClass.simpleName)
          )
        } finally {
          // Runs on success or error: drops the wake lock unless its 2-hour timeout already did,
          // reopens the gate for the next batch and restores the idle text.
          if (wl.isHeld) wl.release()
          batchRunning = false
          updateNotification(getString(R.string.svc_active))
        }
      }.start()
    }
    // Asks the system to recreate the service after it is killed; the recreated start carries a
    // null intent, so only the common steps run.
    return START_STICKY
  }

  override fun onDestroy() {
    ManualSendWatcher.unregister(applicationContext)
    super.onDestroy()
  }

  /**
   * The user removed the app's task. Schedule a restart of the service about
   * 1.5 s later via an alarm.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    val restart = Intent(applicationContext, GatewayService::class.java)
    // Request code 7 with FLAG_UPDATE_CURRENT reuses one pending intent across task removals; the
    // intent has no action, so the restart runs no batch or check.
    val pi = PendingIntent.getForegroundService(
      applicationContext, 7, restart,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val am = getSystemService(AlarmManager::class.java)
    am?.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1500, pi)
    super.onTaskRemoved(rootIntent)
  }

  private fun buildNotification(text: String): Notification =
    NotificationCompat.Builder(this, GatewayApp.CHANNEL_ID)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(text)
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setOngoing(true)
      .build()

  internal fun updateNotification(text: String) {
    val nm = getSystemService(NotificationManager::class.java)
    // Reusing NOTIF_ID replaces the foreground notification in place instead of posting a second
    // one.
    nm?.notify(NOTIF_ID, buildNotification(text))
  }

  companion object {
    const val ACTION_RUN_BATCH = "com.talsato.smsgateway.RUN_BATCH"
    const val ACTION_PRECHECK = "com.talsato.smsgateway.PRECHECK"
    private const val NOTIF_ID = 4711

    fun ensureRunning(ctx: Context) {
      ContextCompat.startForegroundService(
        ctx, Intent(ctx, GatewayService::class.java),
      )
    }

    fun runBatch(ctx: Context, mode: String = "all") {
      val i = Intent(ctx, GatewayService::class.java).apply {
        action = ACTION_RUN_BATCH
        putExtra("mode", mode)
      }
      ContextCompat.startForegroundService(ctx, i)
    }

    /** Starts the service to run a pre-send check for the given mode. */
    fun preCheck(ctx: Context, mode: String, minutesBefore: Int) {
      val i = Intent(ctx, GatewayService::class.java).apply {
        action = ACTION_PRECHECK
        putExtra("mode", mode)
        putExtra("minutes_before", minutesBefore)
      }
      ContextCompat.startForegroundService(ctx, i)
    }
  }
}
