/*
 * Tests the Windows TUN route setup by putting shell scripts named netsh and route in a scratch
 * folder, so the controller reads a fixed route table and every route call is logged to a file.
 * The netsh script lists two routes, and only the tun_incy line, with index 37, should give the
 * interface for the new routes. standIns must run before start, because start reads that route
 * table. tearDown deletes the whole folder, so each test's log holds only its own route calls.
 */
package llc.itdev.incy.service

import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The Windows TUN routes (as root, which counts as elevated), with stand-in netsh and route commands. */
class WinTunDnsControllerTest {
    private val bin = File("target/test-bin").absoluteFile // first on the tests' PATH
    /**
     * One line per route call, holding its arguments. It sits inside bin, so tearDown clears it
     * between tests.
     */
    private val calls = File(bin, "route-calls")
    private val tun = WinTunDnsController()

    /** netsh lists a tun_incy route with metric 256 on interface 37; route logs its arguments and exits [routeExit]. */
    private fun standIns(routeExit: Int) {
        bin.mkdirs()
        File(bin, "netsh").apply {
            writeText("#!/bin/sh\n" +
                "echo 'Publish  Type      Met  Prefix                    Idx  Gateway/Interface Name'\n" +
                "echo 'No       Manual    256  0.0.0.0/0                  12  192.0.2.1'\n" +
                "echo 'No       Manual    256  198.18.0.0/15              37  tun_incy'\n")
            setExecutable(true)
        }
        File(bin, "route").apply {
            // Kotlin fills in $calls as an absolute path when the script is written. "$@" stays
            // literal, because @ cannot start a Kotlin identifier, so the shell expands it to the
            // call's arguments.
            writeText("#!/bin/sh\necho \"$@\" >> $calls\nexit $routeExit\n")
            setExecutable(true)
        }
    }

    @AfterTest
    fun tearDown() {
        bin.deleteRecursively()
    }

    private fun start() = runBlocking { tun.start(10808, "127.0.0.1", false, "warning", null, null, "ipv4") }

    private val deletes = listOf("delete 0.0.0.0 mask 128.0.0.0", "delete 128.0.0.0 mask 128.0.0.0")

    @Test
    fun `routes go on the adapter's interface index, and destroy takes them out`() {
        standIns(0)
        start().getOrThrow()
        assertTrue(tun.isRunning.value)
        tun.destroy()
        assertFalse(tun.isRunning.value)
        // "if 37" proves the index was taken from the tun_incy line. It was not taken from the
        // default route's index 12.
        assertEquals(listOf(
            "add 0.0.0.0 mask 128.0.0.0 198.18.0.1 if 37 metric 1",
            "add 128.0.0.0 mask 128.0.0.0 198.18.0.1 if 37 metric 1",
        ) + deletes, calls.readLines())
    }

    @Test
    fun `a refused route add fails the start and removes what went in`() {
        standIns(1)
        val result = start()
        // With routeExit 1, every route call exits with status 1, so the first add already fails.
        // The message must still name the interface index it used.
        assertContains(result.exceptionOrNull()?.message.orEmpty(), "route add on ifIndex=37 failed")
        assertFalse(tun.isRunning.value)
        // The first two logged lines are not checked. After them, both deletes must follow, even
        // though no add succeeded.
        assertEquals(deletes, calls.readLines().drop(2))
    }
}
