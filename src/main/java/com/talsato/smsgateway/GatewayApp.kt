package com.talsato.smsgateway

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.work.Configuration

class GatewayApp : Application(), Configuration.Provider {
    // WorkManager initializes on demand from this (the app declares no startup initializer).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Apply the saved app language before any Activity is created.
        val lang = ConfigStore(this).language
        if (lang.isNotBlank()) {
            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(lang)
            )
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.svc_channel),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        // Update prompts need to be seen: high importance (heads-up banner).
        nm?.createNotificationChannel(
            NotificationChannel(
                UPDATE_CHANNEL_ID,
                getString(R.string.upd_channel),
                NotificationManager.IMPORTANCE_HIGH
            )
        )
        Scheduler.scheduleUpdateCheck(this)
    }

    companion object {
        const val CHANNEL_ID = "dc_gateway"
        const val UPDATE_CHANNEL_ID = "dc_gateway_update"
    }
}
