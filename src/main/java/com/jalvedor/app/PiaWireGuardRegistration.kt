package com.jalvedor.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * WireGuard registration payload from PIA.
 */
@Serializable
internal data class PiaWireGuardRegistration(
    val status: String,
    @SerialName("peer_ip") val peerIp: String,
    @SerialName("dns_servers") val dnsServers: List<String> = emptyList(),
    @SerialName("server_key") val serverKey: String,
    @SerialName("server_port") val serverPort: Int,
)
