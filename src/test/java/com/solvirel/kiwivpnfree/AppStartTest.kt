package com.solvirel.kiwivpnfree

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.solvirel.kiwivpnfree.ui.main.NavigationActivity
import com.solvirel.kiwivpnfree.ui.vpn.VpnFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): the host creates App and the launcher from the manifest; the app opens the
 * main screen, connects on its first open, and the screen's content is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun startsFromTheLauncherToTheMainScreen() {
        val activity = host.launch()
        assertTrue(activity is NavigationActivity)
        val navHost = (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragmentContainerView)!!
        assertTrue(navHost.childFragmentManager.primaryNavigationFragment is VpnFragment)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertTrue(host.runUntil { text(R.id.tvStatus).matches(Regex("\\d\\d:\\d\\d:\\d\\d")) })
        assertTrue(host.vpnService != null)
        println("Main screen of ${host.app.getString(R.string.app_name)}")
        println("  server: ${text(R.id.tvServer)}")
        println("  status: ${text(R.id.tvStatus)} left, connected")
        println("  speed:  up ${text(R.id.tvUp)}, down ${text(R.id.tvDown)}")
    }
}
