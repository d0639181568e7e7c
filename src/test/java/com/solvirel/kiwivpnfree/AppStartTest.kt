/*
 * Robolectric tests of the first launch. One test follows the launcher through the connect overlay
 * to a connected main screen and prints it. The other checks that the splash counts the launch and
 * stores remote config values.
 */
package com.solvirel.kiwivpnfree

import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.solvirel.kiwivpnfree.ui.after_ad.AfterInterFragment
import com.solvirel.kiwivpnfree.ui.connect.ConnectFragment
import com.solvirel.kiwivpnfree.ui.main.NavigationActivity
import com.solvirel.kiwivpnfree.ui.vpn.VpnFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): the host creates App and the launcher from the manifest; the app opens the
 * main screen, connects on its first open behind the connect overlay, and the screen is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun startsFromTheLauncherToTheMainScreen() {
        assertTrue(host.launch() is NavigationActivity)
        assertTrue(host.screen is VpnFragment)
        val stages = mutableSetOf<String>()
        val percents = mutableSetOf<String>()
        // Collects the stage and percent texts while the connect overlay shows its percent, until
        // the after-ad screen appears.
        assertTrue(host.runUntil {
            if (host.overlay is ConnectFragment && host.top.findViewById<View>(R.id.tvPercent).visibility == View.VISIBLE) {
                stages += host.text(R.id.tvStage)
                percents += host.text(R.id.tvPercent)
            }
            (host.overlay as? AfterInterFragment)?.view != null
        })
        // Compared as sets, so only which stages appear matters, not their order or how often each
        // repeats.
        assertEquals(setOf(R.string.conn_finding, R.string.conn_checking, R.string.conn_detecting).map(host.app::getString).toSet(), stages)
        assertTrue(percents.contains("100%"))
        // Both the main screen and the overlay must hold a native ad view as the first child of
        // rlAd.
        val ads = listOf(host.screen!!, host.overlay!!).map { it.requireView().findViewById<RelativeLayout>(R.id.rlAd).getChildAt(0) }
        assertTrue(ads.all { it is NativeAdView })
        // Once connected, the status shows the countdown as hours, minutes and seconds, such as
        // "00:59:58".
        assertTrue(host.runUntil { host.text(R.id.tvStatus).matches(Regex("\\d\\d:\\d\\d:\\d\\d")) })
        assertTrue(host.vpnService != null)
        println("Main screen of ${host.app.getString(R.string.app_name)}")
        println("  server: ${host.text(R.id.tvServer)}")
        println("  status: ${host.text(R.id.tvStatus)} left, connected")
        println("  speed:  up ${host.text(R.id.tvUp)}, down ${host.text(R.id.tvDown)}")
    }

    @Test
    fun splashCountsTheLaunchAndStoresRemoteConfig() {
        // The Long values of inter_status and native_status must land in interType and nativeType.
        FirebaseRemoteConfig.serverValues = mapOf("inter_status" to 0L, "native_status" to 2L)
        host.launch()
        assertEquals(1, host.prefs.amountLaunch)
        assertEquals(0, host.prefs.interType)
        assertEquals(2, host.prefs.nativeType)
    }
}
