package com.jalvedor.app

/**
 * WireGuard server entry: its [ip] and its [cn] name.
 */
data class VpnWireGuardServerDto(
    val ip: String,
    val cn: String,
)
