package com.solvirel.kiwivpnfree.data.model

/**
 * A SOCKS proxy as the proxy API returns it.
 */
data class Config(
    val id: String,
    val address: String,
    val port: Int,
    val username: String,
    val password: String
)
