package com.talsato.smsgateway

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

/**
 * Exact daily alarms: for SIM slot 1 and 2 the batch at the slot's saved time, and a pre-send
 * check [PRECHECK_MINUTES] before it. Fixed request codes, so arming again replaces the earlier
 * alarms. The alarms reach [AlarmReceiver], which starts [GatewayService].
 */
object AlarmScheduler {

    const val PRECHECK_MINUTES = 15
    const val ACTION_RUN = "com.talsato.smsgateway.ALARM_RUN"
    const val ACTION_PRECHECK = "com.talsato.smsgateway.ALARM_PRECHECK"

    private const val RC_RUN = 9100       // + slot
    private const val RC_PRECHECK = 9110  // + slot
    private const val RC_SOON = 9120      // + slot
    private const val SOON_MS = 30_000L

    fun scheduleDaily(context: Context) {
        val cfg = ConfigStore(context)
        val now = System.currentTimeMillis()
        for (slot in 1..2) {
            val h = cfg.hourFor(slot)
            val m = cfg.minuteFor(slot)
            arm(context, nextAt(now, h, m, 0), pending(context, ACTION_RUN, "sim$slot", RC_RUN + slot))
            arm(context, nextAt(now, h, m, PRECHECK_MINUTES), pending(context, ACTION_PRECHECK, "sim$slot", RC_PRECHECK + slot))
        }
    }

    /** A missed slot's batch, shortly after now. */
    fun fireSoon(context: Context, mode: String) {
        val slot = if (mode == "sim2") 2 else 1
        arm(context, System.currentTimeMillis() + SOON_MS, pending(context, ACTION_RUN, mode, RC_SOON + slot))
    }

    /** The "all" batch, now. */
    fun runNow(context: Context) = GatewayService.runBatch(context, "all")

    fun cancelDaily(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        for (slot in 1..2) {
            am.cancel(pending(context, ACTION_RUN, "sim$slot", RC_RUN + slot))
            am.cancel(pending(context, ACTION_PRECHECK, "sim$slot", RC_PRECHECK + slot))
        }
    }

    /** The next time after [now] that is [hour]:[minute] less [minutesBefore]. */
    private fun nextAt(now: Long, hour: Int, minute: Int, minutesBefore: Int): Long {
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.MINUTE, -minutesBefore)
        }
        while (cal.timeInMillis <= now) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }

    private fun pending(context: Context, action: String, mode: String, code: Int): PendingIntent {
        val i = Intent(context, AlarmReceiver::class.java).setAction(action).putExtra("mode", mode)
        return PendingIntent.getBroadcast(
            context, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun arm(context: Context, at: Long, pi: PendingIntent) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }
}

/** Starts the batch or the pre-send check that an [AlarmScheduler] alarm names. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val mode = intent.getStringExtra("mode") ?: "all"
        when (intent.action) {
            AlarmScheduler.ACTION_RUN -> GatewayService.runBatch(context, mode)
            AlarmScheduler.ACTION_PRECHECK -> GatewayService.preCheck(context, mode, AlarmScheduler.PRECHECK_MINUTES)
        }
    }
}
