/*
 * Checks the registrar's input guards and data types without a network: validate's messages,
 * readBoundedBytes at its limit, register's refusals of bad arguments, and decoding of the add-key
 * reply. refusal asserts an IllegalArgumentException and returns its message, so each check
 * compares exact text.
 */
package com.jalvedor.app

import java.io.ByteArrayInputStream

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PiaWireGuardRegistrarTest {
    private fun refusal(block: () -> Unit): String? =
        assertThrows(IllegalArgumentException::class.java, block).message

    @Test
    fun validateRefusesABlankFieldOrAPortOutside1To65535() {
        val config = PiaWireGuardConfig("10.1.0.2", emptyList(), "key", "192.0.2.1", 65535)
        // Port 1 here and 65535 in config are both accepted, which pins both ends of the valid
        // range.
        config.copy(serverPort = 1).validate()
        // A string of only spaces counts as missing, not just an empty one.
        assertEquals("PIA client address is missing", refusal { config.copy(clientAddress = " ").validate() })
        assertEquals("PIA server key is missing", refusal { config.copy(serverPublicKey = "").validate() })
        assertEquals("PIA server endpoint is missing", refusal { config.copy(serverEndpoint = "").validate() })
        assertEquals("PIA server port is invalid", refusal { config.copy(serverPort = 0).validate() })
    }

    @Test
    fun readBoundedBytesTakesExactlyTheLimitAndRefusesOneByteMore() {
        // A stream of exactly 10,000 bytes is read whole, while one byte more fails, so the limit
        // is inclusive.
        assertEquals(10_000, ByteArrayInputStream(ByteArray(10_000)).readBoundedBytes(10_000).size)
        assertEquals("Input too large", refusal { ByteArrayInputStream(ByteArray(10_001)).readBoundedBytes(10_000) })
    }

    @Test
    fun registerRefusesBadInputBeforeAnyConnection() {
        val registrar = PiaWireGuardRegistrar(RuntimeEnvironment.getApplication(), Json)
        fun register(token: String = "t", key: String = "k", ip: String = "127.0.0.1", cn: String = "pia.test") =
            refusal { runBlocking { registrar.register(token, key, VpnWireGuardServerDto(ip, cn)) } }
        // Each oversize value is refused on its own while the other arguments stay valid.
        assertEquals("PIA token is invalid", register(token = "t".repeat(4097)))
        assertEquals("WireGuard public key is invalid", register(key = "k".repeat(129)))
        // An octet above 255 and a dotted address with only three parts are both refused.
        assertEquals("PIA server address is invalid", register(ip = "127.0.0.256"))
        assertEquals("PIA server address is invalid", register(ip = "127.0.1"))
        assertEquals("PIA server name is invalid", register(cn = "pia.test/addKey"))
    }

    @Test
    fun addKeyReplyDecodesIgnoringUndeclaredFields() {
        val json = Json { ignoreUnknownKeys = true }
        // The reply also carries fields the expected value leaves out, such as server_ip and
        // peer_pubkey, which decoding skips.
        val reply = """{"status":"OK","server_key":"sk","server_port":1337,"server_ip":"192.0.2.1",
            "server_vip":"10.0.0.1","peer_ip":"10.1.0.2","peer_pubkey":"pk","dns_servers":["10.0.0.243"]}"""
        assertEquals(
            PiaWireGuardRegistration("OK", "10.1.0.2", listOf("10.0.0.243"), "sk", 1337),
            json.decodeFromString<PiaWireGuardRegistration>(reply),
        )
        // When dns_servers is absent, the list decodes as empty rather than failing.
        val withoutDns = """{"status":"OK","peer_ip":"10.1.0.2","server_key":"sk","server_port":1337}"""
        assertEquals(emptyList<String>(), json.decodeFromString<PiaWireGuardRegistration>(withoutDns).dnsServers)
    }
}
