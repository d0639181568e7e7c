/*
 * AdHelper's interstitial events; onInterFailed covers failed loads and failed shows.
 */
package com.solvirel.kiwivpnfree.ad

interface InterCallback {
    fun onInterLoaded() {}
    fun onInterFailed() {}
    fun onInterShowed() {}
    fun onInterClosed() {}
}
