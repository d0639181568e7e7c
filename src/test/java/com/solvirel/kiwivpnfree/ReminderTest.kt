/*
 * Checks the reminder from scheduling to notification. Opening the main screen leaves one
 * ELAPSED_REALTIME_WAKEUP alarm aimed at AlarmReceiver and enables BootReceiver. Firing that alarm
 * posts notification 4, which opens SplashActivity. Once the alarm is cancelled, a boot broadcast
 * schedules the same PendingIntent again.
 */
package com.solvirel.kiwivpnfree

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.solvirel.kiwivpnfree.alarm.AlarmReceiver
import com.solvirel.kiwivpnfree.alarm.BootReceiver
import com.solvirel.kiwivpnfree.ui.splash.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reminder: the main screen schedules it, its alarm posts it, and a reboot schedules it again. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val host = AppHost()
    /**
     * Robolectric's shadow records every alarm set through the app's AlarmManager, so the test
     * reads what was scheduled without waiting for it.
     */
    private val alarms = shadowOf(host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @After
    fun tearDown() = host.close()

    @Test
    fun theMainScreenSchedulesTheReminderWhichOpensTheSplashAndABootSchedulesItAgain() {
        host.launchIdle()
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            host.app.packageManager.getComponentEnabledSetting(ComponentName(host.app, BootReceiver::class.java)))

        alarms.fireAlarm(alarm)
        host.runFor(100)
        val notification = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(4)
        assertEquals(SplashActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntents.single().component!!.className)

        (host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarm.operation)
        // The alarm is cancelled first, so the alarm found afterwards can only have come from the
        // boot broadcast.
        assertNull(alarms.peekNextScheduledAlarm())
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.runFor(100)
        // The operations are compared, which shows that the boot path rebuilds the reminder's own
        // PendingIntent rather than a different one.
        assertEquals(alarm.operation, alarms.scheduledAlarms.single().operation)
    }
}
