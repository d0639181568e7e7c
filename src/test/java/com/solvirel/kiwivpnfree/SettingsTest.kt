/*
 * Before each test, opens settings from the idle main screen, then checks its actions. These are
 * email with no mail app, share, rate, the privacy page, the way back to the main screen, and a
 * native ad that arrives after settings has been left.
 */
package com.solvirel.kiwivpnfree

import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.solvirel.kiwivpnfree.ui.SettingsFragment
import com.solvirel.kiwivpnfree.ui.pr.PrivacyFragment
import com.solvirel.kiwivpnfree.ui.vpn.VpnFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val host = AppHost()

    @Before
    fun openSettings() {
        host.launchIdle()
        host.click(R.id.ivSettings)
        assertTrue(host.runUntil { host.screen is SettingsFragment })
    }

    @After
    fun tearDown() = host.close()

    @Test
    fun emailWithoutAMailAppShowsAToastAndShareSendsTheAppAndItsPackage() {
        // With checkActivities(true), Robolectric's startActivity fails when no activity resolves
        // the intent, so the email intent finds no mail app. checkActivities(false) turns that
        // check off again for share.
        shadowOf(host.app).checkActivities(true)
        host.click(R.id.tvEmail)
        assertEquals(host.app.getString(R.string.sett_email_app_not_found), ShadowToast.getTextOfLatestToast())

        shadowOf(host.app).checkActivities(false)
        host.click(R.id.tvShare)
        val share = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains(host.app.getString(R.string.app_name)) && text.contains(host.app.packageName))
    }

    @Test
    fun rateOpensTheStoreAndPrivacyLoadsThePolicyAndBackReturns() {
        host.click(R.id.tvRate)
        assertEquals("market://details?id=${host.app.packageName}", shadowOf(host.app).nextStartedActivity.dataString)

        host.click(R.id.tvOpenPrivacy)
        assertTrue(host.runUntil { host.screen is PrivacyFragment })
        // Only the scheme is checked, so the policy address can change without breaking the test.
        assertTrue(shadowOf(host.top.findViewById<WebView>(R.id.webView)).lastLoadedUrl.startsWith("https://"))
        host.click(R.id.back)
        assertTrue(host.runUntil { host.screen is SettingsFragment })
        host.click(R.id.back)
        assertTrue(host.runUntil { host.screen is VpnFragment })
    }

    @Test
    fun aNativeAdThatLoadsAfterLeavingForPrivacyIsDropped() {
        host.click(R.id.tvOpenPrivacy)
        assertTrue(host.runUntil { host.screen is PrivacyFragment })
        host.top.findViewById<View>(R.id.back).performClick()
        // Settings comes back and asks for a new ad; privacy opens again before the ad is in.
        assertTrue(host.runUntil { (host.screen as? SettingsFragment)?.view != null })
        host.top.findViewById<View>(R.id.tvOpenPrivacy).performClick()
        // Commits the privacy transaction at once instead of waiting for the main loop, so privacy
        // replaces settings before an ad load posted to that loop can deliver.
        host.screen!!.parentFragmentManager.executePendingTransactions()
        host.runFor(500)
        // After the late ad has had 500 ms to arrive, privacy is still the screen.
        assertTrue(host.screen is PrivacyFragment)
    }
}
