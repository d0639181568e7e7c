package com.solvirel.kiwivpnfree.utils

import java.util.Locale

object NetworkUtils {

    /**
     * Bytes per second as text, in bits when asked: 1500.0 gives "1.5 KB/s", or "12.0 Kbit/s" in bits.
     */
    fun parseSpeed(value: Double, inBits: Boolean): String {
        var speed = if (inBits) value * 8 else value
        val units = if (inBits) arrayOf("bit/s", "Kbit/s", "Mbit/s", "Gbit/s") else arrayOf("B/s", "KB/s", "MB/s", "GB/s")
        var unit = 0
        while (speed >= 1000 && unit < units.size - 1) {
            speed /= 1000
            unit++
        }
        return String.format(Locale.US, "%.1f %s", speed, units[unit])
    }
}
