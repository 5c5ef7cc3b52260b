package com.talsato.smsgateway

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.Calendar

/**
 * Backup worker. Re-arms the daily alarms, reports the device status, scans
 * for manual sends, and fires a SIM slot's run soon if its scheduled time has
 * already passed today and it has not yet run today.
 */
class HeartbeatWorker(ctx: Context, params: WorkerParameters) :
  CoroutineWorker(ctx, params) {

  override suspend fun doWork(): Result {
    val ctx = applicationContext
    val cfg = ConfigStore(ctx)
    // Returning success rather than retry leaves the next run to the periodic schedule.
    if (!cfg.isReady) return Result.success()

    // Re-arm the daily alarms from the saved config.
    AlarmScheduler.scheduleDaily(ctx)

    // Report the device status if it is due.
    DeviceStatus.reportIfDue(ctx)

    // Pick up any manual sends.
    ManualSendWatcher.scanSafely(ctx)

    val today = SentTodayStore.today()
    val runtime = RuntimeStore(ctx)

    // Catches a slot whose alarm was missed, for example scheduled at 08:00, worker at 09:15, and
    // no run recorded today.
    if (runtime.lastRunDate("sim1") != today && pastScheduledTime(cfg.hourFor(1), cfg.minuteFor(1))) {
      AlarmScheduler.fireSoon(ctx, "sim1")
    }
    if (runtime.lastRunDate("sim2") != today && pastScheduledTime(cfg.hourFor(2), cfg.minuteFor(2))) {
      AlarmScheduler.fireSoon(ctx, "sim2")
    }
    return Result.success()
  }

  /**
   * The time is compared on today's local date only, so before the scheduled time this returns
   * false and a day that was missed is never made up.
   */
  private fun pastScheduledTime(hour: Int, minute: Int): Boolean {
    val nowCal = Calendar.getInstance()
    val schedCal = Calendar.getInstance()
    schedCal.set(Calendar.HOUR_OF_DAY, hour)
    schedCal.set(Calendar.MINUTE, minute)
    schedCal.set(Calendar.SECOND, 0)
    schedCal.set(Calendar.MILLISECOND, 0)
    return nowCal.timeInMillis >= schedCal.timeInMillis
  }
}
