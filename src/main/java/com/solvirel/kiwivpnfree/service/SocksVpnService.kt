/*
 * Builds a tun interface that captures all IPv4 traffic except this package's own, and hands it to
 * Tun2Socks toward the SOCKS server named in the start intent. A one-second tick on the main
 * looper turns the uid byte counters into speeds for ProxyProvider and the notification, and takes
 * one second off countSeconds. stopVpn tears everything down in reverse order. System binds get
 * VpnService's binder; every other bind gets IVpnService.
 */
package com.solvirel.kiwivpnfree.service

import android.app.NotificationManager
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import com.solvirel.kiwivpnfree.IVpnService
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.data.repositories.PreferenceProvider
import com.solvirel.kiwivpnfree.data.repositories.ProxyProvider
import com.solvirel.kiwivpnfree.utils.NetworkUtils
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance
import tun2socks.Tun2Socks

/**
 * Routes all traffic but the app's own through a tun interface to the SOCKS server of the intent.
 * Reports status 5 once up and -1 once stopped, the speeds every second, and spends the time
 * balance, stopping itself when it is used up.
 */
class SocksVpnService : VpnService(), KodeinAware {

    companion object {
        const val EXTRA_NAME = "name"
        const val EXTRA_SERVER = "server"
        const val EXTRA_PORT = "port"
        const val EXTRA_USERNAME = "username"
        const val EXTRA_PASSWORD = "password"
        const val NOTIFICATION_ID = 1
        private const val TICK_MS = 1000L
    }

    override val kodein by closestKodein()
    private val proxyProvider: ProxyProvider by instance()
    private val preferenceProvider: PreferenceProvider by instance()

    /**
     * Ticks run on the main looper, next to the lifecycle callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var tun: ParcelFileDescriptor? = null
    private var running = false
    /**
     * Counters from the previous tick; the difference is the bytes moved in the last second.
     */
    private var lastTx = 0L
    private var lastRx = 0L

    private val binder = object : IVpnService.Stub() {
        override fun isRunning() = running

        override fun stop() = stopVpn()
    }

    private val tick = object : Runnable {
        override fun run() {
            val tx = TrafficStats.getUidTxBytes(Process.myUid())
            val rx = TrafficStats.getUidRxBytes(Process.myUid())
            // coerceAtLeast(0) keeps a counter drop from giving a negative speed. For example, tx
            // going from 5000 to 6500 gives up = 1500.0, shown as "12.0 Kbit/s".
            val up = (tx - lastTx).coerceAtLeast(0).toDouble()
            val down = (rx - lastRx).coerceAtLeast(0).toDouble()
            lastTx = tx
            lastRx = rx
            proxyProvider.postSpeed(Pair(up, down))
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID,
                NotificationHelper.getGeneralNotification(this@SocksVpnService,
                    NetworkUtils.parseSpeed(up, true), NetworkUtils.parseSpeed(down, true)))
            // A balance of 1 gives 0 and stops the VPN; a balance already at 0 gives -1, is stored
            // as 0 and also stops it.
            val seconds = preferenceProvider.countSeconds - 1
            preferenceProvider.countSeconds = seconds.coerceAtLeast(0)
            if (seconds <= 0) stopVpn() else handler.postDelayed(this, TICK_MS)
        }
    }

    /**
     * The system binds with SERVICE_INTERFACE and must get VpnService's own binder.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // A second start while running is ignored, so its profile does not replace the active one.
        if (running) return START_NOT_STICKY
        startForeground(NOTIFICATION_ID, NotificationHelper.getGeneralNotification(this,
            NetworkUtils.parseSpeed(0.0, true), NetworkUtils.parseSpeed(0.0, true)))
        val device = Builder()
            .setSession(intent.getStringExtra(EXTRA_NAME) ?: getString(R.string.app_name))
            .addAddress("172.19.0.1", 30)
            .addRoute("0.0.0.0", 0)
            .addDisallowedApplication(packageName)
            .establish()
        // establish returns null when the VPN is not prepared or consent was revoked.
        if (device == null) {
            stopVpn()
            return START_NOT_STICKY
        }
        tun = device
        // A missing server extra throws here. The port defaults to 1080, and the credentials are
        // null when Utility leaves them out.
        Tun2Socks.start(device, intent.getStringExtra(EXTRA_SERVER)!!, intent.getIntExtra(EXTRA_PORT, 1080),
            intent.getStringExtra(EXTRA_USERNAME), intent.getStringExtra(EXTRA_PASSWORD))
        running = true
        // These baselines make the first tick measure only traffic since the start.
        lastTx = TrafficStats.getUidTxBytes(Process.myUid())
        lastRx = TrafficStats.getUidRxBytes(Process.myUid())
        handler.postDelayed(tick, TICK_MS)
        proxyProvider.postStatusServer(5)
        return START_NOT_STICKY
    }

    private fun stopVpn() {
        // The tick is removed first, so no tick runs against a closed interface.
        handler.removeCallbacks(tick)
        // Tun2Socks is stopped only if it was started; the failed-establish path reaches here
        // without starting it.
        if (running) Tun2Socks.stop()
        running = false
        tun?.close()
        tun = null
        stopForeground(true)
        stopSelf()
        proxyProvider.postStatusServer(-1)
    }

    override fun onDestroy() {
        // After stopVpn, running is false, so the onDestroy that follows stopSelf does not post -1
        // a second time.
        if (running) stopVpn()
        super.onDestroy()
    }
}
