/*
 * Robolectric tests of the add-time button on the idle main screen and on the after-ad screen,
 * driven through AppHost. A successful grant takes the balance from 3600 to 7200 seconds.
 */
package com.solvirel.kiwivpnfree

import android.view.View
import com.google.android.gms.ads.MobileAds
import com.solvirel.kiwivpnfree.ui.after_ad.AfterInterFragment
import com.solvirel.kiwivpnfree.ui.transparent.TransparentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Add time on the main screen (the API is down, so the screen stays idle) and after the connect ad. */
@RunWith(RobolectricTestRunner::class)
class AddTimeTest {
    /**
     * A fresh host for each test, closed after it, so every test starts the app afresh.
     */
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun withAdsOffTheHourIsAddedAtOnce() {
        // With interType 0 the hour is granted at the click, with no ad.
        host.prefs.interType = 0
        host.launchIdle()
        host.click(R.id.llAddTime)
        assertEquals(7200, host.prefs.countSeconds)
    }

    @Test
    fun withAdsTheHourIsAddedWhenTheAdShows() {
        host.launchIdle()
        host.top.findViewById<View>(R.id.llAddTime).performClick()
        // The button stays hidden while the ad is pending and comes back once the time is granted.
        assertEquals(View.INVISIBLE, host.top.findViewById<View>(R.id.llAddTime).visibility)
        assertTrue(host.runUntil { host.prefs.countSeconds == 7200 })
        assertEquals(View.VISIBLE, host.top.findViewById<View>(R.id.llAddTime).visibility)
    }

    @Test
    fun aFailedAdShowsTheErrorAndGivesTheButtonBack() {
        host.launchIdle()
        // Set after launch, so only the load that the click starts fails.
        MobileAds.failNextLoad = true
        host.click(R.id.llAddTime)
        val error = host.app.getString(R.string.error)
        assertTrue(host.runUntil { host.text(com.google.android.material.R.id.snackbar_text) == error })
        assertEquals(View.VISIBLE, host.top.findViewById<View>(R.id.llAddTime).visibility)
        // The balance keeps its starting value.
        assertEquals(3600, host.prefs.countSeconds)
    }

    @Test
    fun withTheNoClickInterTypeTheTransparentScreenOpensOverTheAd() {
        host.prefs.interType = 2
        host.launchIdle()
        host.click(R.id.llAddTime)
        assertTrue(host.runUntil { host.top is TransparentActivity })
        assertEquals(7200, host.prefs.countSeconds)
    }

    @Test
    fun theAfterAdScreenAddsAnHourThroughAnAdAndCloses() {
        host.launch()
        assertTrue(host.runUntil { (host.overlay as? AfterInterFragment)?.view != null })
        val seconds = host.prefs.countSeconds
        host.overlay!!.requireView().findViewById<View>(R.id.llAddTime).performClick()
        assertTrue(host.runUntil { host.overlay !is AfterInterFragment })
        // Up to five seconds of countdown from the running VPN's tick are allowed while the ad
        // plays; for example, 3600 at the start must reach at least 7195.
        assertTrue(host.prefs.countSeconds >= seconds + 3600 - 5)
    }

    @Test
    fun theAppMayCloseWhileTheAfterAdScreenGrantsTimeWithAdsOff() {
        host.launch()
        assertTrue(host.runUntil { (host.overlay as? AfterInterFragment)?.view != null })
        // Ads are turned off only after the after-ad screen is up.
        host.prefs.interType = 0
        host.overlay!!.requireView().findViewById<View>(R.id.llAddTime).performClick()
        val activity = host.top
        activity.finish()
        // Runs on after finish to check that the pending grant does not keep the activity from
        // being destroyed.
        host.runFor(2000)
        assertTrue(activity.isDestroyed)
    }
}
