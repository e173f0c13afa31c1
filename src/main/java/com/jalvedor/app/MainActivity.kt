/*
 * Reads the token, public key and server address from the launching intent, then runs the
 * registration in a main-thread coroutine. It puts either the text of the returned config or the
 * exception message into a single TextView.
 */
package com.jalvedor.app

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Registers the public key in the "publicKey" extra with the PIA server in "ip" and "cn", using
 * the "token" extra, and shows the resulting config or the reason it failed.
 */
class MainActivity : Activity() {
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val status = TextView(this)
        setContentView(status)
        // PIA's reply carries fields that PiaWireGuardRegistration doesn't declare.
        val registrar = PiaWireGuardRegistrar(this, Json { ignoreUnknownKeys = true })
        scope.launch {
            status.text = try {
                registrar.register(
                    token = extra("token"),
                    publicKey = extra("publicKey"),
                    server = VpnWireGuardServerDto(ip = extra("ip"), cn = extra("cn")),
                ).toString()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from onDestroy ends the coroutine instead of being
                // shown as a failure.
                throw e
            } catch (e: Exception) {
                e.message
            }
        }
    }

    override fun onDestroy() {
        // Cancelling before super stops a pending registration from resuming and writing to the
        // view of a finished activity.
        scope.cancel()
        super.onDestroy()
    }

    private fun extra(name: String): String = intent.getStringExtra(name).orEmpty()
}
