/*
 * Stand-in for the tun device that VpnService.Builder asks the system for, which the host
 * (Robolectric) does not have: the builder keeps nothing of the interface's settings, and
 * establish() gives the read end of a pipe as the interface. Registered in robolectric.properties.
 */
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }
}
