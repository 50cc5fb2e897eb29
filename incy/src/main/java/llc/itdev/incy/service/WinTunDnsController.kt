package llc.itdev.incy.service

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import llc.itdev.incy.platform.Elevation
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.PlatformPaths
import llc.itdev.incy.platform.TunController

/**
 * Windows TUN controller built on the wintun adapter that xray registers
 * under the name [TunController.TUN_DEVICE]. Once the adapter is up, this
 * class adds routes via the Windows route table and captures / restores the
 * system DNS.
 *
 * Routes installed:
 *   - 0.0.0.0/1   via 198.18.0.1 dev <ifIndex> metric 1
 *   - 128.0.0.0/1 via 198.18.0.1 dev <ifIndex> metric 1
 *
 * Two /1 entries shadow (without deleting) the existing default route and
 * win over it on longest-prefix-match.
 */
class WinTunDnsController : TunController {

    // Cleanup must be run by the same instance that installed the routes/DNS,
    // or via restoreStaleCapture() on the next launch.
    @Volatile private var tunIfIndex: String? = null
    /**
     * These fields are written on IO threads and read from other callers, so they are volatile.
     */
    @Volatile private var routesInstalled: Boolean = false
    @Volatile private var capturedDnsAdapters: List<String> = emptyList()

    /**
     * SupervisorJob keeps one failed background command from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val runningState = MutableStateFlow(false)
    override val isRunning: StateFlow<Boolean> = runningState.asStateFlow()

    // ── DNS capture persistence ──────────────────────────────────────────────

    private fun dnsStateFile(): File =
        File(PlatformPaths.xrayConfigFile.parentFile, "dns-capture.state")

    private fun persistCapturedDns(indices: List<String>) {
        runCatching {
            val f = dnsStateFile()
            // An empty list deletes the file, so a missing file means there is nothing to restore.
            if (indices.isEmpty()) {
                f.delete()
            } else {
                f.parentFile?.mkdirs()
                f.writeText(indices.joinToString("\n"))
            }
        }.onFailure { AppLogger.warn("WinTun", "persistDnsCapture failed: ${it.message}") }
    }

    private fun loadCapturedDns(): List<String> = runCatching {
        val f = dnsStateFile()
        if (!f.exists()) return@runCatching emptyList()
        // Lines that are not purely digits are dropped. An unreadable file gives an empty list,
        // which makes restoreStaleCapture a no-op.
        f.readLines().map { it.trim() }
            .filter { it.isNotEmpty() && it.all(Char::isDigit) }
    }.getOrDefault(emptyList())

    /** Restore DNS captured by a previous session, if any. The in-memory
     *  list is empty on a fresh process, so the persisted state file is the
     *  only record of which adapters were changed. */
    fun restoreStaleCapture() {
        val persisted = loadCapturedDns()
        if (persisted.isEmpty()) return
        // netsh writes need elevation. Without it, defer the restore and
        // leave the state file in place.
        if (!Elevation.isElevated()) {
            AppLogger.warn("WinTun", "Stale DNS capture $persisted needs admin to restore — deferring")
            return
        }
        AppLogger.warn("WinTun", "Found stale DNS capture from a previous run: $persisted — restoring")
        // Loading into the in-memory list lets restoreSystemDns reuse the normal path. That path
        // clears both the list and the file.
        capturedDnsAdapters = persisted
        restoreSystemDns()
    }

    override suspend fun start(
        socksPort: Int,
        serverAddress: String,
        useFragmentation: Boolean,
        logLevel: String,
        socksUsername: String?,
        socksPassword: String?,
        preferredIPType: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // This fails fast, before any polling or route changes.
        if (!Elevation.isElevated()) {
            return@withContext Result.failure(NotElevatedException())
        }
        try {
            // Poll up to 30s for xray to register the wintun adapter.
            val deadline = System.currentTimeMillis() + 30_000L
            // The deadline is checked only between attempts. One findTunIfIndex call can take up
            // to 15s (5s for netsh plus 10s for PowerShell), so the total wait can pass 30s.
            while (System.currentTimeMillis() < deadline) {
                val found = findTunIfIndex()
                if (found != null) { tunIfIndex = found; break }
                delay(300)
            }
            val ifIndex = tunIfIndex
                ?: run {
                    // Surface the xray log tail so the user sees why the
                    // adapter did not come up.
                    val tail = readXrayLogTail()
                    val msg = buildString {
                        append("xray did not register the ${TunController.TUN_DEVICE} wintun adapter within 30s. ")
                        append("Likely causes: not running as Administrator, wintun.dll missing from app folder, ")
                        append("Defender blocked the driver, or another VPN client holds the adapter name.")
                        if (tail.isNotBlank()) { append("\n\nxray log tail:\n"); append(tail) }
                    }
                    return@withContext Result.failure(Exception(msg))
                }
            AppLogger.info("WinTun", "${TunController.TUN_DEVICE} adapter ready, ifIndex=$ifIndex")

            // Cover the whole IPv4 space via the two-/1 trick, both halves
            // routed to 198.18.0.1 on the TUN adapter.
            val routesAdded = runCommandQuiet("route", "add", "0.0.0.0",   "mask", "128.0.0.0",
                "198.18.0.1", "if", ifIndex, "metric", "1") and
            runCommandQuiet("route", "add", "128.0.0.0", "mask", "128.0.0.0",
                "198.18.0.1", "if", ifIndex, "metric", "1")
            // Set after both adds have run (`and` does not short-circuit), so an earlier exception
            // leaves removeRoutes a no-op.
            // A failed add throws below, and the catch removes whichever route went in.
            routesInstalled = true
            if (!routesAdded) throw Exception("route add on ifIndex=$ifIndex failed")
            // Set the TUN adapter's network profile to Private after a short
            // delay.
            scope.launch {
                // This runs in the background, so start returns before the profile change is
                // attempted.
                runCommandQuiet("powershell", "-NoProfile", "-Command",
                    "Start-Sleep -Milliseconds 500; " +
                    "Get-NetConnectionProfile -InterfaceIndex $ifIndex -ErrorAction SilentlyContinue | " +
                    "Set-NetConnectionProfile -NetworkCategory Private -ErrorAction SilentlyContinue")
            }
            // Flush DNS so cached lookups are resolved again.
            scope.launch { runCommandQuiet("ipconfig", "/flushdns") }
            // isRunning turns true only once routes are added and the background tasks are
            // launched.
            runningState.value = true
            AppLogger.info("WinTun", "Windows routes installed on ifIndex=$ifIndex (gw=198.18.0.1)")
            Result.success(Unit)
        } catch (e: Exception) {
            // This only deletes routes when routesInstalled is already true, which means a throw
            // after the route adds.
            removeRoutes()
            Result.failure(e)
        }
    }

    override suspend fun stop() = withContext(Dispatchers.IO) {
        runningState.value = false
        // Both calls are no-ops when nothing was captured or installed, so calling stop twice is
        // harmless.
        restoreSystemDns()
        removeRoutes()
    }

    /**
     * Point the IPv4 DNS of every physical adapter that is up at [dnsAddr]
     * and reset its IPv6 DNS to DHCP. The adapters are recorded so that
     * [restoreSystemDns] can put them back to DHCP later.
     *
     * The TUN ifIndex itself is excluded.
     */
    fun captureSystemDns(dnsAddr: String) {
        // Before start, or after removeRoutes, this is null and no adapter is excluded.
        val tunIdx = tunIfIndex
        // Get-NetAdapter -Physical leaves only physical NICs; Status Up means
        // the link is up.
        val physicalUp = runProcessWithTimeout(10, "powershell", "-NoProfile", "-Command",
            "Get-NetAdapter -Physical -ErrorAction SilentlyContinue | Where-Object { \$_.Status -eq 'Up' } | Select-Object -ExpandProperty ifIndex")
        // Indexes are kept only if numeric, and duplicates are removed, so each adapter gets one
        // pair of netsh calls.
        val targets = physicalUp?.lines()
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() && it.all(Char::isDigit) }
            ?.filter { it != tunIdx }
            ?.distinct()
            ?: emptyList()
        if (targets.isEmpty()) {
            AppLogger.warn("WinTun", "captureSystemDns: no physical adapters found")
            return
        }
        // The in-memory list is set before any netsh call. That way restoreSystemDns (and stop)
        // covers these adapters even if the loop below is cut short.
        capturedDnsAdapters = targets
        // Persist BEFORE touching netsh so a mid-capture crash still leaves a
        // recoverable record on the next launch.
        persistCapturedDns(targets)
        for (ifIdx in targets) {
            // IPv4: set the DNS list to a single static entry.
            runCommandQuiet("netsh", "interface", "ipv4", "set", "dnsservers",
                "name=$ifIdx", "static", dnsAddr, "primary", "no")
            // IPv6: reset the DNS servers to DHCP.
            runCommandQuiet("netsh", "interface", "ipv6", "set", "dnsservers",
                "name=$ifIdx", "dhcp")
        }
        runCommandQuiet("ipconfig", "/flushdns")
        AppLogger.info("WinTun", "System DNS captured on ifIndexes=$targets -> $dnsAddr")
    }

    /** Restore IPv4 and IPv6 DNS to DHCP for every adapter we captured. */
    fun restoreSystemDns() {
        val targets = capturedDnsAdapters
        if (targets.isEmpty()) return
        for (ifIdx in targets) {
            runCommandQuiet("netsh", "interface", "ipv4", "set", "dnsservers",
                "name=$ifIdx", "dhcp")
            runCommandQuiet("netsh", "interface", "ipv6", "set", "dnsservers",
                "name=$ifIdx", "dhcp")
        }
        // The list and the file are cleared only after every netsh call has been issued, whether
        // or not those calls succeeded.
        capturedDnsAdapters = emptyList()
        persistCapturedDns(emptyList())
        runCommandQuiet("ipconfig", "/flushdns")
        AppLogger.info("WinTun", "System DNS restored to DHCP on ifIndexes=$targets")
    }

    override fun destroy() {
        // stop() runs to its end before the scope is cancelled.
        runBlocking { stop() }
        scope.cancel()
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private fun removeRoutes() {
        if (!routesInstalled) return
        // Delete by destination and mask without specifying the gateway.
        runCommandQuiet("route", "delete", "0.0.0.0",   "mask", "128.0.0.0")
        runCommandQuiet("route", "delete", "128.0.0.0", "mask", "128.0.0.0")
        routesInstalled = false
        // tunIfIndex is cleared only when routes were installed. Otherwise it keeps its last
        // value.
        tunIfIndex = null
    }

    /**
     * Tries two strategies to locate the wintun adapter ifIndex:
     *   1. Parse `netsh interface ipv4 show route` for rows mentioning
     *      TUN_DEVICE.
     *   2. Fall back to `Get-NetAdapter -Name TUN_DEVICE`.
     */
    private fun findTunIfIndex(): String? {
        // For each line mentioning the TUN adapter, take the Idx column
        // (Publish, Type, Met, Prefix, Idx, Interface Name) if it is in 1..9999.
        runProcessWithTimeout(5, "netsh", "interface", "ipv4", "show", "route")?.let { out ->
            for (line in out.lines()) {
                if (!line.contains(TunController.TUN_DEVICE, ignoreCase = true)) continue
                // The first matching line with an index from 1 to 9999 wins; the metric and the
                // prefix's numbers come before it and are not taken.
                line.trim().split(Regex("\\s+")).getOrNull(4)
                    ?.takeIf { tok ->
                        tok.toIntOrNull()?.let { it in 1 until 10000 } == true
                    }
                    ?.let { return it }
            }
        }
        runProcessWithTimeout(
            10,
            "powershell", "-NoProfile", "-Command",
            "(Get-NetAdapter -Name '${TunController.TUN_DEVICE}' -ErrorAction SilentlyContinue).ifIndex",
        )?.trim()
            ?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
            ?.let { return it }
        return null
    }

    private fun readXrayLogTail(maxLines: Int = 20): String = try {
        val logFile = File(PlatformPaths.xrayConfigFile.parentFile, "xray.log")
        // A missing or empty log gives "", which leaves the failure message without a tail.
        if (!logFile.exists() || logFile.length() == 0L) {
            ""
        } else {
            // The whole file is read, and then only the last maxLines (20 by default) are kept.
            logFile.readLines().takeLast(maxLines).joinToString("\n")
        }
    } catch (e: Exception) {
        ""
    }

    private fun runProcessWithTimeout(timeoutSeconds: Long, vararg command: String): String? {
        return try {
            val builder = ProcessBuilder(*command).redirectErrorStream(true)
            val process = builder.start()

            val outputFuture = java.util.concurrent.CompletableFuture.supplyAsync {
                readProcessOutput(process)
            }

            // A separate reader drains the output while waitFor runs, so a chatty child cannot
            // stall on a full pipe and miss the timeout. A null result means the process timed out
            // or could not start; an empty string means it exited but its output could not be
            // read.
            if (process.waitFor(timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS)) {
                try {
                    // After exit, the reader gets at most 2 more seconds. If it has not finished
                    // by then, the result is an empty string.
                    outputFuture.get(2, java.util.concurrent.TimeUnit.SECONDS)
                } catch (e: Exception) {
                    ""
                }
            } else {
                // On timeout the child is killed and null is returned, as distinct from empty
                // output.
                process.destroyForcibly()
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** True when the command exits with 0 within 10 s; callers other than the route adds ignore it. */
    private fun runCommandQuiet(vararg command: String): Boolean {
        return try {
            val process = ProcessBuilder(*command)
                .redirectErrorStream(true)
                .start()
            // The output is drained and discarded before waiting. Exceptions count as failure.
            process.inputStream.bufferedReader().readText()
            process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS) && process.exitValue() == 0
        } catch (e: Exception) {
            false
        }
    }

    private fun readProcessOutput(process: Process): String {
        return try {
            process.inputStream.bufferedReader().readText()
        } catch (e: Exception) {
            ""
        }
    }

    companion object {
        /** Best-effort removal of leftover `wwan99*` and `tun_incy*`
         *  adapters. No-op on non-Windows. */
        fun sweepOrphanAdapters() {
            // On non-Windows systems this returns before any process is started.
            if (!OsDetector.isWindows) return
            try {
                val toDelete = listTunAdapters()
                if (toDelete.isEmpty()) {
                    AppLogger.debug("WinTun", "sweepOrphanAdapters: nothing to remove")
                    return
                }
                AppLogger.info("WinTun", "sweepOrphanAdapters: removing ${toDelete.size} orphan(s): $toDelete")
                for (name in toDelete) {
                    val process = ProcessBuilder("netsh", "interface", "delete", "interface", "name=$name")
                        .redirectErrorStream(true)
                        .start()
                    // The delete command's output is never read. A child still running after 5s is
                    // killed.
                    if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly()
                }
            } catch (e: Exception) {
                AppLogger.warn("WinTun", "sweepOrphanAdapters failed: ${e.message}")
            }
        }

        private fun listTunAdapters(): List<String> {
            return try {
                val proc = ProcessBuilder(
                    "powershell", "-NoProfile", "-Command",
                    "Get-NetAdapter -ErrorAction SilentlyContinue | Select-Object -ExpandProperty Name",
                ).redirectErrorStream(true).start()
                // The output is read to its end before the timed wait.
                val out = proc.inputStream.bufferedReader().readText()
                if (!proc.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
                    proc.destroyForcibly()
                    return emptyList()
                }
                out.lines()
                    .map { it.trim() }
                    .filter {
                        // Matching is by case-insensitive prefix, so both "WWAN99" and "tun_incy2"
                        // qualify.
                        it.startsWith("wwan99", ignoreCase = true) ||
                        it.startsWith(TunController.TUN_DEVICE, ignoreCase = true)
                    }
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
}
