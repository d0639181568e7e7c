/*
 * Schedules a daily, inexact alarm that wakes the device and broadcasts to AlarmReceiver, which
 * posts the reminder notification. Alarms are lost on reboot, so BootReceiver schedules the alarm
 * again, but only once enableBootReceiver has turned that receiver on.
 */
package com.solvirel.kiwivpnfree.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.service.NotificationHelper

/**
 * The reminder to connect: a repeating alarm whose broadcast posts a notification, scheduled again
 * after a reboot.
 */
object AlarmHelper {
    private const val INTERVAL = AlarmManager.INTERVAL_DAY

    fun scheduleRepeatingElapsedNotification(context: Context) {
        // The same request code and intent are used on every call, so a repeat call reuses the
        // PendingIntent and replaces the earlier alarm instead of adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(context, 0,
            Intent(context, AlarmReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm first fires one day from now, measured on elapsed time since boot (sleep
        // included), not at a wall-clock time.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pendingIntent)
    }

    fun enableBootReceiver(context: Context) {
        context.packageManager.setComponentEnabledSetting(ComponentName(context, BootReceiver::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }
}

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NotificationHelper.sendNotification(context, R.layout.notification_reminder)
    }
}

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) AlarmHelper.scheduleRepeatingElapsedNotification(context)
    }
}
