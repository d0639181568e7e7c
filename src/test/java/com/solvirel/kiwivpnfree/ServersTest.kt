/*
 * Checks the server list from ProxyProvider: its order, its separators and how a saved choice
 * survives a new provider. Through the servers screen it also checks that choosing a city saves
 * it, marks only it and reconnects the VPN through it, and that leaving the screen uses the loaded
 * interstitial.
 */
package com.solvirel.kiwivpnfree

import android.widget.ExpandableListView
import com.solvirel.kiwivpnfree.data.model.Server
import com.solvirel.kiwivpnfree.data.network.NetService
import com.solvirel.kiwivpnfree.data.repositories.ProxyProvider
import com.solvirel.kiwivpnfree.ui.servers.ServersFragment
import com.solvirel.kiwivpnfree.ui.vpn.VpnFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.RobolectricTestRunner
import tun2socks.Tun2Socks

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    /** Asks at once, while the list that the provider starts to build itself may still be building. */
    private fun servers(provider: ProxyProvider): List<Server> {
        var list: List<Server>? = null
        provider.getServers().subscribe { it -> list = it }
        host.runUntil { list != null }
        // The list is taken from the first emission, then the main loop runs 500 ms more, so
        // anything queued after that emission has run before the caller checks flags or prefs.
        host.runFor(500)
        return list!!
    }

    /** A new ProxyProvider over the same preferences, as after a restart of the app. */
    private fun restarted() = ProxyProvider(host.app, NetService(), host.prefs)

    @Test
    fun theListHoldsSmartConnectTheCountriesTheirCitiesAndTwoSeparators() {
        val list = servers((host.app as App).kodein.direct.instance())
        // The empty locales at indices 2 and 5 are the separators, which also carry id -1; "all"
        // at index 0 is smart connect.
        assertEquals(listOf("all", "us", "", "uk", "ca", "", "ch"), list.map { it.locale })
        assertEquals(listOf(2, 5), list.indices.filter { list[it].id == -1 })
        for (country in list.filter { it.id > 0 }) {
            // Each country has six cities with distinct ids. Each city id divided by 2000 gives
            // its country's id, so, for example, ids 2000 to 3999 belong to country 1.
            assertEquals(6, country.childServers.map { it.id }.toSet().size)
            assertTrue(country.childServers.all { it.locale == country.locale && it.id / 2000 == country.id })
        }
        assertTrue(list[0].isSelected)
        assertEquals(0, host.prefs.server!!.id)
    }

    @Test
    fun aChosenCountryStaysChosenAfterARestartAndAChosenCityFallsBack() {
        val list = servers(restarted())
        // list[3] is the "uk" country, and a new provider over the saved preference selects it
        // again.
        host.prefs.server = list[3].also { it.isSelected = true }
        assertTrue(servers(restarted()).single { it.isSelected }.locale == "uk")

        host.prefs.server = list[3].childServers[1]
        // A saved city is not restored; the new provider falls back to smart connect.
        assertEquals("all", servers(restarted()).single { it.isSelected }.locale)
    }

    @Test
    fun choosingACityMarksOnlyItSavesItAndReconnectsThroughIt() {
        host.launchConnected()
        host.click(R.id.llProxy)
        assertTrue(host.runUntil { host.screen is ServersFragment })
        val elv = host.top.findViewById<ExpandableListView>(R.id.elv)
        assertTrue(host.runUntil { elv.expandableListAdapter != null })
        val adapter = elv.expandableListAdapter
        assertTrue(elv.isGroupExpanded(4))
        adapter.getGroupView(4, true, null, elv).findViewById<android.view.View>(R.id.ivArrow).performClick()
        assertFalse(elv.isGroupExpanded(4))

        val first = host.vpnService
        adapter.getChildView(4, 2, false, null, elv).performClick()
        assertTrue(host.runUntil { host.screen is VpnFragment })
        val city = adapter.getChild(4, 2) as Server
        assertEquals(city.id, host.prefs.server!!.id)
        val servers = (0 until adapter.groupCount).map { adapter.getGroup(it) as Server }
        assertEquals(listOf(city), (servers + servers.flatMap { it.childServers }).filter { it.isSelected })
        // The reconnect is shown by a new VpnService instance that is not the first one.
        assertTrue(host.runUntil { host.vpnService.let { it != null && it !== first } })
        assertTrue(Tun2Socks.socksServer!!.startsWith("127.0.0.31:"))
        assertEquals(city.name, host.text(R.id.tvServer))
    }

    @Test
    fun leavingTheServersScreenShowsTheLoadedInterstitial() {
        host.launchConnected()
        val main = host.screen as VpnFragment
        host.click(R.id.llProxy)
        assertTrue(host.runUntil { main.adHelper2.isInterLoaded })
        host.click(R.id.back)
        assertTrue(host.runUntil { host.screen is VpnFragment })
        // Leaving the screen clears isInterLoaded, which shows that the loaded interstitial was
        // used then.
        assertTrue(host.runUntil { !main.adHelper2.isInterLoaded })
    }
}
