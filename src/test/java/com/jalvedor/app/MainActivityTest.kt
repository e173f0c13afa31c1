/*
 * Drives MainActivity through Robolectric with a fixed intent and reads what its status TextView
 * ends up showing. shownFor starts the activity, then pumps the main looper until the coroutine
 * writes text or time runs out. The test calls it once against a local HTTPS server whose
 * self-signed certificate must be rejected, and once with a blank token.
 */
package com.jalvedor.app

import android.content.Intent
import android.os.Looper
import android.widget.TextView

import java.net.InetAddress

import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun shownFor(token: String): String {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("token", token)
            .putExtra("publicKey", "pubkey")
            .putExtra("ip", "127.0.0.1")
            .putExtra("cn", "pia.test")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The activity's whole content is the TextView it set, so it is the only child of
        // android.R.id.content.
        val status = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
            .getChildAt(0) as TextView
        val deadline = System.currentTimeMillis() + 30_000
        // The coroutine resumes on the main looper, which Robolectric runs only when idled, so the
        // text stays empty until this loop pumps it. The 30-second deadline ends a hang with
        // whatever text is there.
        while (status.text.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return status.text.toString()
    }

    @Test
    fun registrationReachesTheServerAndRefusesACertificateNotFromPia() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("pia.test").build()
        val handshake = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        MockWebServer().use { server ->
            server.useHttps(handshake.sslSocketFactory(), false)
            // Listens on the address passed as the "ip" extra. Its certificate chains to no
            // trusted root, so the handshake fails.
            server.start(InetAddress.getByName("127.0.0.1"), 1337)
            val shown = shownFor("token")
            assertTrue(shown, shown.contains("certification path"))
        }
        // Runs after the server has closed, so this result can only come from refusing the blank
        // token before any connection.
        assertEquals("PIA token is invalid", shownFor(" "))
    }
}
