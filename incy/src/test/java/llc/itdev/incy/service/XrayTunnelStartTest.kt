/*
 * Tests how XrayHelper starts xray in TUN mode through a helper script and tears it down, and how
 * VpnManager reports a failed TUN connect. A temporary resources folder holds an xray file and a
 * helper script that logs each call, so the order of helper commands can be checked. XrayHelper
 * and VpnManager are shared singletons, so tearDown resets their state. The helper is cleaned up
 * before the folder is deleted. The second test feeds the error through ConnectionEventCollector,
 * so it can check the preference change and the dialog event that follow.
 */
package llc.itdev.incy.service

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.ConnectionEventCollector
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.dialogs.EventDispatcher
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig

/** The TUN start through the helper (as root: no escalator), with a stand-in helper and xray. */
class XrayTunnelStartTest {
    private val res = createTempDirectory("incy-res").toFile()
    private val bin = File(res, "bin")
    private val calls = File(res, "calls")
    /**
     * This is a fixed path outside the temporary folder, so tearDown deletes it separately. The
     * expected helper arguments place config.json, pid, xray.log and geo under it.
     */
    private val work = File("/var/tmp/incy-xray")

    /** The helper logs its arguments, appends to xray's log, prints a pid and [device], fails dns-set. */
    private fun standIns(device: String) {
        bin.mkdirs()
        File(bin, "xray").writeText("#!/bin/sh\n")
        File(bin, "incy-helper-linux.sh").apply {
            // In this raw string, Kotlin substitutes $calls and $device. $@, $1 and $5 stay
            // literal, since digits and @ cannot start an identifier. For start-xray-tun, $5 is
            // $work/xray.log, so the failure line lands in xray's log. printf then prints the pid
            // 12345 and the device on a second line.
            writeText("""
                #!/bin/sh
                echo "$@" >> $calls
                case $1 in
                start-xray-tun) echo 'xray: tun open failed' >> "$5"; printf '12345\n$device\n' ;;
                dns-set) exit 1 ;;
                esac
            """.trimIndent())
            setExecutable(true)
        }
        // XrayHelper resolves bin/ under this folder, as the expected "$bin/xray" argument shows.
        System.setProperty("compose.application.resources.dir", res.path)
    }

    @AfterTest
    fun tearDown() {
        // This runs first, while the helper script still exists. Cleanup calls the helper to
        // restore DNS, remove routes and stop xray.
        XrayHelper.cleanup()
        XrayHelper.isDnsOverridden = false
        System.clearProperty("compose.application.resources.dir")
        // The VpnManager state is shared across tests. Resetting it means the next test starts
        // DISCONNECTED, with no error and no config.
        VpnManager.mutableError.value = null
        VpnManager.mutableConnectionState.value = ConnectionState.DISCONNECTED
        VpnManager.mutableConfig.value = null
        EventDispatcher.dismiss()
        res.deleteRecursively()
        work.deleteRecursively()
    }

    @Test
    fun `start takes the device from the helper, sets routes and DNS, cleanup undoes them`() = runBlocking {
        standIns("tun_incy")
        val result = XrayHelper.XrayTunnelStart("{}", "127.0.0.1", emptyList(), dnsEnabled = true)(this)
        assertEquals("tun_incy", result.getOrThrow())
        assertEquals("tun_incy", XrayHelper.tunName)
        // The stand-in's dns-set fails: the start goes on, but DNS is not marked overridden.
        assertFalse(XrayHelper.isDnsOverridden)

        // Cleanup undoes the steps in reverse order: DNS, then routes, then xray. dns-restore is
        // still sent, even though the failed dns-set left isDnsOverridden false.
        XrayHelper.cleanup() // on quit and after a failed connect
        assertNull(XrayHelper.tunName)
        assertEquals(listOf(
            "start-xray-tun $bin/xray $work/config.json $work/pid $work/xray.log $work/geo tun_incy",
            "setup-routes tun_incy 8888 100",
            "dns-set tun_incy 198.18.0.2",
            "dns-restore tun_incy",
            "cleanup-routes tun_incy 8888 100",
            "stop-xray-tun $work/pid",
        ), calls.readLines())
    }

    @Test
    fun `no device reported fails the connect with xray's log tail and switches TUN mode off`() = runBlocking {
        // With an empty device, printf outputs "12345", a newline and then an empty second line.
        standIns("")
        // The preferences start in TUN mode, so the collector's switch to SYSTEM_PROXY can be
        // observed.
        val prefs = PreferencesManager(File(res, "prefs.json")).apply { setConnectionMode(ConnectionMode.TUN) }
        VpnManager.connect(VLESSConfig(address = "127.0.0.1"), "{}", ConnectionMode.TUN, true, "tun_incy",
            null, null, "", false, false, emptyList(), "127.0.0.1", false)
        // Joined as Main joins them: VpnManager.error -> ConnectionEvent -> ConnectionEventCollector.
        withTimeout(10_000) {
            // take(1) ends the collection after the first non-null error. The collector therefore
            // handles exactly one event, and withTimeout bounds the wait at 10 seconds.
            VpnManager.error.filterNotNull().map { ConnectionEvent.fromError(it) }.take(1)
                .collect(ConnectionEventCollector(prefs))
        }
        assertContains(VpnManager.error.value!!, "no tun device reported")
        // This shows the error carries the tail of xray's log, which the helper wrote during the
        // start.
        assertContains(VpnManager.error.value!!, "xray: tun open failed")
        assertEquals(ConnectionState.ERROR, VpnManager.connectionState.value)
        assertEquals(ConnectionMode.SYSTEM_PROXY, prefs.values.value.connectionMode)
        assertEquals(EventDispatcher.Kind.ERROR, EventDispatcher.event.value?.kind)
    }
}
