/*
 * Registers a client WireGuard public key with a server over HTTPS and turns the JSON reply into a
 * validated tunnel config. register checks its inputs, gets a one-off client from pinnedClient
 * that trusts only a bundled CA and resolves the server name to the given IP, sends token and key
 * as query parameters, and parses a size-bounded reply.
 */
package com.jalvedor.app

import android.content.Context

import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class PiaWireGuardRegistrar(
    private val context: Context,
    private val json: Json,
) {
    /**
     * Runs on the IO dispatcher because the HTTP call blocks; bad input throws
     * IllegalArgumentException, while an HTTP error or a non-OK status throws
     * IllegalStateException.
     */
    suspend fun register(
        token: String,
        publicKey: String,
        server: VpnWireGuardServerDto,
        timeoutSeconds: Int = 20,
    ): PiaWireGuardConfig = withContext(Dispatchers.IO) {
        require(token.isNotBlank() && token.length <= 4096) { "PIA token is invalid" }
        require(publicKey.isNotBlank() && publicKey.length <= 128) {
            "WireGuard public key is invalid"
        }
        // The name goes straight into the URL and is matched by the custom DNS lookup, so only
        // hostname characters are allowed.
        require(validIpv4(server.ip)) { "PIA server address is invalid" }
        require(Regex("^[A-Za-z0-9.-]{1,100}$").matches(server.cn)) {
            "PIA server name is invalid"
        }

        val client = pinnedClient(server, timeoutSeconds)
        val url = "https://${server.cn}:1337/addKey".toHttpUrl()
            .newBuilder()
            .addQueryParameter("pt", token)
            .addQueryParameter("pubkey", publicKey)
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Cache-Control", "no-store")
            .build()
        try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.readBoundedText(64 * 1024L).orEmpty()
                require(body.length <= 64 * 1024) { "PIA response is too large" }
                if (!response.isSuccessful) {
                    error("PIA WireGuard registration failed (${response.code})")
                }
                val payload = json.decodeFromString<PiaWireGuardRegistration>(body)
                check(payload.status == "OK") { "PIA WireGuard registration was rejected" }
                // Falls back to a fixed DNS address when the reply lists none.
                val dnsServers = payload.dnsServers.ifEmpty { listOf("10.0.0.242") }
                // The endpoint is the requested IP, not a value from the reply, so it matches the
                // address the DNS override connected to.
                PiaWireGuardConfig(
                    clientAddress = payload.peerIp,
                    dnsServers = dnsServers,
                    serverPublicKey = payload.serverKey,
                    serverEndpoint = server.ip,
                    serverPort = payload.serverPort,
                ).also { it.validate() }
            }
        } finally {
            // Runs whether the call succeeded or threw, closing idle connections of this per-call
            // client.
            client.connectionPool.evictAll()
        }
    }

    /**
     * Built on each call: loads the bundled CA, compares its SHA-256 with the stored constant, and
     * makes a trust manager whose only anchor is that CA.
     */
    private fun pinnedClient(
        server: VpnWireGuardServerDto,
        timeoutSeconds: Int,
    ): OkHttpClient {
        val certificate = context.resources.openRawResource(R.raw.pia_ca_rsa_4096).use { input ->
            CertificateFactory.getInstance("X.509").generateCertificate(input)
        }
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(certificate.encoded)
            .joinToString("") { byte -> "%02X".format(byte) }
        check(fingerprint == PIA_CA_SHA256) {
            "Bundled PIA certificate integrity check failed"
        }
        val trustStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setCertificateEntry("pia", certificate)
        }
        val trustFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm(),
        ).apply { init(trustStore) }
        // single() throws unless the factory yields exactly one trust manager.
        val trustManager = trustFactory.trustManagers.single() as X509TrustManager
        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trustManager), null)
        }
        val selectedAddress = InetAddress.getByName(server.ip)
        // Timeouts are clamped to 10..45 seconds, so the default 20 stays and 60 becomes 45; with
        // retries off, a failed connect is not repeated.
        return OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            // Route the server's common name to the chosen IP so TLS is verified against that name.
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    return if (hostname.equals(server.cn, ignoreCase = true)) {
                        listOf(selectedAddress)
                    } else {
                        Dns.SYSTEM.lookup(hostname)
                    }
                }
            })
            .connectTimeout(timeoutSeconds.coerceIn(10, 45).toLong(), TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds.coerceIn(10, 45).toLong(), TimeUnit.SECONDS)
            .callTimeout(timeoutSeconds.coerceIn(10, 45).toLong(), TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    private fun validIpv4(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == 4 && parts.all { part ->
            part.isNotEmpty() &&
                part.length <= 3 &&
                part.all(Char::isDigit) &&
                part.toIntOrNull() in 0..255
        }
    }

    private companion object {
        const val PIA_CA_SHA256 =
            "1FD25658456EAB3041FBA77CCD398AB8124EDCC1B8B2FC1D55FDF6B1BBFC9D70"
    }
}
