/*
 * Builds the app's Android notifications for two cases. The first is an ongoing status
 * notification that shows upload and download text and opens NavigationActivity. The second is a
 * one-shot push notification with a custom RemoteViews layout that opens SplashActivity. On
 * Android O and later both go through getNotificationBuilder, which registers the channel before
 * returning a builder; older versions build without one. getGeneralNotification only returns the
 * Notification for its caller to post, while sendNotification posts its own.
 */
package com.solvirel.kiwivpnfree.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.ui.main.NavigationActivity
import com.solvirel.kiwivpnfree.ui.splash.SplashActivity

object NotificationHelper {
    const val CHANNEL_GENERAL = "general_channel"

    /**
     * NotificationChannel exists only from API 26, so callers check SDK_INT first; re-creating an
     * existing channel id updates it rather than adding a duplicate.
     */
    fun getNotificationBuilder(
        context: Context, importance: Int, chanelId: String, name: String
    ): NotificationCompat.Builder {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChanel = NotificationChannel(chanelId, name, importance)
        notificationManager.createNotificationChannel(notificationChanel)

        return NotificationCompat.Builder(context, chanelId)
    }

    fun getGeneralNotification(context: Context, up: String, down: String): Notification {
        val notificationActivity = NavigationActivity.newInstant(context, true).apply {
            flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Request code 5 keeps this PendingIntent apart from the push one (code 0), so
        // FLAG_UPDATE_CURRENT never overwrites the other.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivities(context, 5, arrayOf(notificationActivity), PendingIntent.FLAG_UPDATE_CURRENT)

        var builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getNotificationBuilder(
                context,
                NotificationManager.IMPORTANCE_LOW,
                CHANNEL_GENERAL,
                context.getString(R.string.notif_ch_general_name)
            )
        else
            NotificationCompat.Builder(context, CHANNEL_GENERAL)
        builder = builder
            .setContentTitle(context.getString(R.string.notif_title))
            .setContentText("$up↑$down↓")
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentIntent(pendingIntent)
            .setAutoCancel(false)
            .setOngoing(true)
        return builder.build()
    }

    fun sendNotification(
        context: Context, layout: Int) {

        val notificationActivity = Intent(context, SplashActivity::class.java).apply {
            flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val pendingIntent: PendingIntent =
            PendingIntent.getActivities(context, 0, arrayOf(notificationActivity), PendingIntent.FLAG_UPDATE_CURRENT)

        val customNotifyView = RemoteViews(context.packageName, layout)
        // The passed layout must contain a view with id llRoot for the tap to open SplashActivity.
        customNotifyView.setOnClickPendingIntent(R.id.llRoot, pendingIntent)

        var builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getNotificationBuilder(context, NotificationManager.IMPORTANCE_HIGH, "channel_push",
                context.getString(R.string.notif_ch_push_name))
        else
            NotificationCompat.Builder(context, "channel_push")
        builder = builder.setSmallIcon(R.drawable.ic_notif)
            .setContent(customNotifyView)
            .setContentIntent(pendingIntent)
            .setDefaults(Notification.DEFAULT_ALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setVibrate(longArrayOf(0L))
            .setAutoCancel(true)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 4 makes each new push replace the previous one.
        notificationManager.notify(4, builder.build())
    }
}
