/*
 * Turns a stored Profile into a start intent for SocksVpnService.
 */
package com.solvirel.kiwivpnfree.utils

import android.content.Context
import android.content.Intent
import com.solvirel.kiwivpnfree.service.SocksVpnService

object Utility {

    /**
     * Starts SocksVpnService with the profile's SOCKS server; credentials only with user/password on.
     */
    fun startVpn(context: Context, profile: Profile) {
        // The profile name becomes the VPN session name.
        val intent = Intent(context, SocksVpnService::class.java)
            .putExtra(SocksVpnService.EXTRA_NAME, profile.name)
            .putExtra(SocksVpnService.EXTRA_SERVER, profile.server)
            .putExtra(SocksVpnService.EXTRA_PORT, profile.port)
        // Without user/password the extras stay absent, and the service passes null credentials to
        // Tun2Socks.
        if (profile.isUserpw()) {
            intent.putExtra(SocksVpnService.EXTRA_USERNAME, profile.username)
                .putExtra(SocksVpnService.EXTRA_PASSWORD, profile.password)
        }
        context.startService(intent)
    }
}
