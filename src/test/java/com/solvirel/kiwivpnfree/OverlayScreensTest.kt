/*
 * Drives the app through AppHost and checks which overlay fragment sits over the main screen. The
 * rate prompt is checked after a settings round trip while connected, the reopen screen after a
 * trip to the background, and the bye screens after back. Each test builds its own AppHost, which
 * tearDown closes.
 */
package com.solvirel.kiwivpnfree

import android.view.View
import com.solvirel.kiwivpnfree.ui.SettingsFragment
import com.solvirel.kiwivpnfree.ui.bye.ByeExitFragment
import com.solvirel.kiwivpnfree.ui.bye.ByeFragment
import com.solvirel.kiwivpnfree.ui.rate.RateFragment
import com.solvirel.kiwivpnfree.ui.reopen.ReopenFragment
import com.solvirel.kiwivpnfree.ui.transparent.TransparentFragment
import com.solvirel.kiwivpnfree.ui.vpn.VpnFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rate prompt, the screen after a return from the background and the exit screens. */
@RunWith(RobolectricTestRunner::class)
class OverlayScreensTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    /**
     * Makes a round trip to settings and back. The wait ends only when the main screen is back and
     * the overlay has a view, so later checks on host.overlay see the overlay that the return
     * brought up.
     */
    private fun visitSettings() {
        host.click(R.id.ivSettings)
        host.runUntil { host.screen is SettingsFragment }
        host.click(R.id.back)
        host.runUntil { host.screen is VpnFragment && host.overlay?.view != null }
    }

    @Test
    fun theRatePromptShowsOnceWhenConnectedAfterTheFirstLaunch() {
        // With amountLaunch at 1 the prompt appears. The next test leaves it at its default, and
        // there the prompt stays hidden but isNeedShowRate stays true.
        host.prefs.amountLaunch = 1
        host.launchConnected()
        visitSettings()
        assertTrue(host.overlay is RateFragment)
        host.click(R.id.btnOk)
        assertEquals("market://details?id=${host.app.packageName}", shadowOf(host.app).nextStartedActivity.dataString)
        assertTrue(host.overlay is TransparentFragment)
        // A second round trip after the prompt was accepted must not bring it back.
        visitSettings()
        assertFalse(host.overlay is RateFragment)
    }

    @Test
    fun theRatePromptWaitsForASecondLaunch() {
        host.launchConnected()
        visitSettings()
        assertFalse(host.overlay is RateFragment)
        assertTrue(host.prefs.isNeedShowRate)
    }

    @Test
    fun aReturnFromTheBackgroundShowsTheReopenScreenOnceItsAdsAreIn() {
        host.launchIdle()
        host.leaveAndReturn()
        assertTrue(host.overlay is ReopenFragment)
        // sv turning visible is the sign that the screen's ads are in, and ivClose is tapped only
        // after that.
        assertTrue(host.runUntil { host.top.findViewById<View>(R.id.sv)?.visibility == View.VISIBLE })
        host.click(R.id.ivClose)
        assertTrue(host.runUntil { host.overlay is TransparentFragment })
    }

    @Test
    fun backOnTheMainScreenAsksByeAndGoOutEndsTheApp() {
        host.launchIdle()
        host.top.onBackPressed()
        assertTrue(host.runUntil { host.overlay is ByeFragment && host.overlay!!.view != null })
        host.click(R.id.tvStay)
        assertTrue(host.runUntil { host.overlay is TransparentFragment })

        host.top.onBackPressed()
        assertTrue(host.runUntil { host.overlay is ByeFragment && host.overlay!!.view != null })
        val activity = host.top
        host.click(R.id.tvGoOut)
        assertTrue(host.runUntil { host.overlay is ByeExitFragment })
        // The asserts allow ByeExitFragment to keep the activity alive for at least 1.5 s, and
        // require it to finish or be destroyed within the next second.
        host.runFor(1500)
        assertFalse(activity.isFinishing)
        assertTrue(host.runUntil(1000) { activity.isFinishing || activity.isDestroyed })
        // The main screen's binding to the service ends with it.
        assertTrue(host.runUntil { activity.isDestroyed })
        assertTrue(shadowOf(host.app).boundServiceConnections.isEmpty())
    }
}
