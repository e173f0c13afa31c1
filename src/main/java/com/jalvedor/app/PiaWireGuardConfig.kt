/*
 * Holds tunnel settings from registration; validate throws IllegalArgumentException for a blank
 * address, key or endpoint, or a port outside 1..65535, while DNS servers go unchecked.
 */
package com.jalvedor.app

data class PiaWireGuardConfig(
    val clientAddress: String,
    val dnsServers: List<String>,
    val serverPublicKey: String,
    val serverEndpoint: String,
    val serverPort: Int,
) {
    fun validate() {
        require(clientAddress.isNotBlank()) { "PIA client address is missing" }
        require(serverPublicKey.isNotBlank()) { "PIA server key is missing" }
        require(serverEndpoint.isNotBlank()) { "PIA server endpoint is missing" }
        require(serverPort in 1..65535) { "PIA server port is invalid" }
    }
}
