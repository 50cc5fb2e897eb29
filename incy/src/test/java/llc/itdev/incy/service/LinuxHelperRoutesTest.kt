/*
 * Runs the Linux helper script's setup-routes and cleanup-routes commands inside a new network
 * namespace and reads back ip rule and ip route to see their effect. run() fails the test on any
 * nonzero exit and puts the command and its merged output in the message. The namespace is named
 * after the JVM's pid and deleted in finally, so the commands act on the namespace's own tables
 * rather than the host's.
 */
package llc.itdev.incy.service

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** The Linux helper's routes in a network namespace of the test's own (run as root). */
class LinuxHelperRoutesTest {
    private fun run(vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        // stderr is merged into stdout and read to the end before waitFor, so one stream carries
        // all the output shown on failure.
        assertEquals(0, p.waitFor(), "${cmd.joinToString(" ")}: $out")
        return out
    }

    @Test
    fun `setup-routes adds the tun table route and rules, cleanup-routes removes them`() {
        val ns = "incy-test-${ProcessHandle.current().pid()}"
        val helper = File("bin/incy-helper-linux.sh").absolutePath
        run("ip", "netns", "add", ns)
        try {
            fun inNs(vararg cmd: String) = run("ip", "netns", "exec", ns, *cmd)
            // A fresh device is down, as xray's is when the helper reports it.
            if (File("/dev/net/tun").exists()) inNs("ip", "tuntap", "add", "dev", "tun_incy", "mode", "tun")
            else inNs("ip", "link", "add", "tun_incy", "type", "dummy")

            // The arguments are the device, routing table 8888 and rule priority 100, and
            // cleanup-routes below gets the same three.
            inNs("sh", helper, "setup-routes", "tun_incy", "8888", "100")
            val rules = inNs("ip", "rule", "show")
            // Rule 100 sends packets without fwmark 0xff to table 8888. Rule 99, checked first,
            // keeps main-table routes except the default route, because suppress_prefixlength 0
            // drops /0 results.
            assertContains(rules, Regex("""(?m)^100:\s+not from all fwmark 0xff lookup 8888"""))
            assertContains(rules, Regex("""(?m)^99:\s+from all lookup main suppress_prefixlength 0"""))
            assertContains(inNs("ip", "route", "show", "table", "8888"), "default dev tun_incy")

            inNs("sh", helper, "cleanup-routes", "tun_incy", "8888", "100")
            // After cleanup neither priority 99 nor priority 100 is left, and table 8888 lists no
            // routes.
            assertFalse(Regex("""(?m)^(99|100):""").containsMatchIn(inNs("ip", "rule", "show")))
            assertEquals("", inNs("ip", "route", "show", "table", "8888").trim())
        } finally {
            run("ip", "netns", "del", ns)
        }
    }
}
