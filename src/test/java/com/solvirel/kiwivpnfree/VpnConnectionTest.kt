/*
 * Drives the main screen's VPN flow: connect and disconnect, the API being down, a declined
 * consent, the fix button's reconnect, running out of time and the foreground notification. State
 * is read through the tvStatus text, host.vpnService, the service's IVpnService binder and
 * Tun2Socks.socksServer.
 */
package com.solvirel.kiwivpnfree

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.solvirel.kiwivpnfree.service.SocksVpnService
import com.solvirel.kiwivpnfree.ui.main.NavigationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import tun2socks.Tun2Socks
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VpnConnectionTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    /**
     * Connected is read off tvStatus when it shows three two-digit groups such as 00:01:05. The
     * idle and out-of-time states show the nav_tap and nav_time strings instead.
     */
    private fun connected() = host.text(R.id.tvStatus).matches(Regex("\\d\\d:\\d\\d:\\d\\d"))

    @Test
    fun connectsAndDisconnectsThroughTheMainScreen() {
        host.launchConnected()
        // The binder is kept so that isRunning can still be read after the service has stopped and
        // host.vpnService is null.
        val binder = IVpnService.Stub.asInterface(host.vpnService!!.onBind(Intent(host.app, SocksVpnService::class.java)))
        assertTrue(binder.isRunning)

        host.click(R.id.rlOff)
        assertTrue(host.runUntil { host.text(R.id.tvStatus) == host.app.getString(R.string.nav_tap) })
        assertFalse(binder.isRunning)
        assertNull(host.vpnService)

        host.click(R.id.rlOn)
        assertTrue(host.runUntil { host.vpnService != null && connected() })
        // Finds the saved proxy id in proxies.txt, whose fields are id, locale, address and port,
        // so fields 2 and 3 give the address:port that the engine must have been started with.
        val proxy = File("stubs/host/proxies.txt").readLines().map { it.split(" ") }.first { it[0] == host.prefs.proxyId }
        assertEquals("${proxy[2]}:${proxy[3]}", Tun2Socks.socksServer)
    }

    @Test
    fun withTheApiDownConnectingShowsTheInternetErrorAndReturnsToIdle() {
        // The API is closed before launch, so the proxy request fails at the connection and the
        // screen shows the internet error.
        host.api.close()
        host.launch()
        val error = host.app.getString(R.string.error_internet)
        assertTrue(host.runUntil { host.text(com.google.android.material.R.id.snackbar_text) == error })
        assertEquals(host.app.getString(R.string.nav_tap), host.text(R.id.tvStatus))
        assertNull(host.vpnService)
    }

    @Test
    fun decliningTheVpnConsentReturnsToIdle() {
        val consent = Intent("android.net.vpn.CONSENT")
        // A non-null prepare result means consent is needed, so the app has to start this intent
        // for a result.
        ShadowVpnService.setPrepareResult(consent)
        host.launch()
        val activity = shadowOf(host.top)
        assertTrue(host.runUntil { activity.peekNextStartedActivityForResult()?.intent?.action == consent.action })
        // After the consent is cancelled, the later peek checks that the app does not ask for it
        // again.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        host.runFor(1000)
        assertNotEquals(consent.action, activity.peekNextStartedActivityForResult()?.intent?.action)
        assertEquals(host.app.getString(R.string.nav_tap), host.text(R.id.tvStatus))
        assertNull(host.vpnService)
    }

    @Test
    fun fixReconnectsThroughANewService() {
        host.launchConnected()
        val first = host.vpnService
        host.click(R.id.tvFix)
        assertTrue(host.runUntil { host.vpnService.let { it != null && it !== first } && connected() })
        assertNotSame(first, host.vpnService)

        // The next step acts on the new service.
        val binder = IVpnService.Stub.asInterface(host.vpnService!!.onBind(Intent(host.app, SocksVpnService::class.java)))
        host.click(R.id.rlOff)
        assertTrue(host.runUntil { host.text(R.id.tvStatus) == host.app.getString(R.string.nav_tap) })
        // Waits past the status change so the service has time to stop before it is checked.
        host.runFor(1000)
        assertNull(host.vpnService)
        assertFalse(binder.isRunning)
    }

    @Test
    fun runningOutOfTimeStopsTheVpnAndRefusesToConnect() {
        // With 40 seconds left, the service must stop within the 60-second wait and the counter
        // must end at 0.
        host.prefs.countSeconds = 40
        host.launch()
        assertTrue(host.runUntil { host.vpnService != null })
        assertTrue(host.runUntil(60_000) { host.vpnService == null })
        assertEquals(0, host.prefs.countSeconds)
        host.runUntil { host.text(R.id.tvStatus) == host.app.getString(R.string.nav_time) }
        host.click(R.id.rlOn)
        // With no time left, tapping on leaves the status at nav_time, and 3 s later no service
        // has started.
        assertEquals(host.app.getString(R.string.nav_time), host.text(R.id.tvStatus))
        host.runFor(3000)
        assertNull(host.vpnService)
    }

    @Test
    fun whileConnectedTheServiceNotificationShowsSpeedsAndOpensTheMainScreen() {
        host.launchConnected()
        host.runFor(2000)
        val manager = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(SocksVpnService.NOTIFICATION_ID)
        // The text must hold an upload speed and then a download speed, each ending in bit/s and
        // an arrow.
        assertTrue(shadowOf(notification).contentText.matches(Regex(".+ bit/s↑.+ bit/s↓")))
        val intent = shadowOf(notification.contentIntent).savedIntents[0]
        assertEquals(NavigationActivity::class.java.name, intent.component!!.className)
        // Because the default here is false, a missing KEY_RUNNING extra fails this check.
        assertTrue(intent.getBooleanExtra(NavigationActivity.KEY_RUNNING, false))
        assertEquals(SocksVpnService.NOTIFICATION_ID, shadowOf(host.vpnService).lastForegroundNotificationId)
    }
}
