/*
 * Stand-in for the native tun2socks engine that a SOCKS VPN hands its tun interface to, to forward
 * the packets through the SOCKS server; the native library is not to be had here. It keeps what it
 * was given and forwards nothing.
 */
package tun2socks

import android.os.ParcelFileDescriptor

object Tun2Socks {
    @Volatile
    var socksServer: String? = null
        private set

    fun start(tun: ParcelFileDescriptor, server: String, port: Int, username: String?, password: String?) {
        socksServer = "$server:$port"
    }

    fun stop() {
        socksServer = null
    }
}
