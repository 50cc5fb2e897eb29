/*
 * Connects through the real program to LoopbackNetwork's local VLESS server and checks the outcome
 * in each connection mode. In proxy-only mode, pages fetched through SOCKS port 10808 come through
 * the server, speeds rise above zero, and disconnect closes the port and resets the traffic
 * counters. A transport the core refuses ends in ERROR with the core's message. System proxy mode
 * writes the GNOME proxy settings, and disconnect clears them. Each test gets a new
 * LoopbackNetwork, closed after it.
 */
package llc.itdev.incy.service

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.TrafficStats

class ConnectionTest {
    private val net = LoopbackNetwork()

    @AfterTest fun close() = net.close()

    @Test
    fun `proxy only carries traffic through the server, shows speeds, and disconnect closes the port`() = runBlocking {
        net.startVlessServer()
        val web = net.startWeb("127.0.0.1")
        net.addServer()
        // The third argument puts the view model's error into the failure message when the state
        // is not CONNECTED.
        assertEquals(ConnectionState.CONNECTED, net.connect(ConnectionMode.PROXY_ONLY), net.vm.error.value)
        // 127.0.0.3 is the VLESS server's outbound address: the page came through the server.
        assertEquals("127.0.0.3", fetchViaSocks("http://127.0.0.1:$web/"))
        withTimeout(10_000) {
            // Speeds are measured over time, so the loop keeps fetching a page every 200 ms until
            // both directions are nonzero, for up to 10 s.
            while (VpnManager.traffic.value.let { it.uplinkSpeed == 0L || it.downlinkSpeed == 0L }) {
                fetchViaSocks("http://127.0.0.1:$web/")
                delay(200)
            }
        }
        net.disconnect()
        assertFalse(accepts(10808))
        // After disconnect the shared traffic value must equal a default TrafficStats, not keep
        // the last speeds.
        assertEquals(TrafficStats(), VpnManager.traffic.value)
    }

    @Test
    fun `a server the core refuses ends in ERROR with the core's message`() = runBlocking {
        net.addServer("type=xhttp&security=none")
        assertEquals(ConnectionState.ERROR, net.connect(ConnectionMode.PROXY_ONLY))
        val error = net.vm.error.value.orEmpty()
        // The message must carry the core's prefix and name the xhttp transport taken from the
        // link's query.
        assertTrue(error.startsWith("Failed to start xray: ") && "xhttp" in error, error)
        assertFalse(accepts(10808))
    }

    @Test
    fun `system proxy mode sets the desktop proxy and disconnect clears it`() = runBlocking {
        net.addServer()
        assertEquals(ConnectionState.CONNECTED, net.connect(ConnectionMode.SYSTEM_PROXY), net.vm.error.value)
        // gsettings prints strings in single quotes and numbers bare, hence the mix of quoted and
        // plain values.
        assertEquals(listOf("'manual'", "'127.0.0.1'", "10808"),
            listOf(gsettings("", "mode"), gsettings(".socks", "host"), gsettings(".socks", "port")))
        net.disconnect()
        assertEquals("'none'", gsettings("", "mode"))
    }

    /**
     * An empty schema reads org.gnome.system.proxy itself, and ".socks" reads its socks child; the
     * output is trimmed of its newline.
     */
    private fun gsettings(schema: String, key: String): String =
        ProcessBuilder("gsettings", "get", "org.gnome.system.proxy$schema", key).start()
            .inputStream.bufferedReader().readText().trim()
}
