/*
 * Lists the runtime permissions the app asks for and reports which of them the given context has
 * not yet been granted.
 */
package com.talsato.smsgateway

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Runtime permission sets + helpers.
 */
object Permissions {

    val RUNTIME: Array<String> = buildList {
        add(Manifest.permission.SEND_SMS)
        add(Manifest.permission.RECEIVE_SMS)
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_SMS)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never
        // include it.
        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
    }.toTypedArray()

    fun has(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Keeps RUNTIME's order and is empty once everything is granted.
     */
    fun missing(context: Context): List<String> =
        RUNTIME.filter { !has(context, it) }

    fun allGranted(context: Context): Boolean = missing(context).isEmpty()
}
