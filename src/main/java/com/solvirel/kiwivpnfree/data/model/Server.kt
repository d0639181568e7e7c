package com.solvirel.kiwivpnfree.data.model

/**
 * A country (ids 0..4) or one of its city servers (ids from 2000), saved through Hawk as JSON.
 * Separators in the list have id -1 and an empty name.
 */
class Server(
    val locale: String,
    val name: String,
    val id: Int,
    val latency: Int,
    var isSelected: Boolean = false
) {
    val childServers = arrayListOf<Server>()
}
