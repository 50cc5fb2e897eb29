package llc.itdev.incy.service

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.TrafficStats
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.KillSwitch
import llc.itdev.incy.platform.ProxyManager
import llc.itdev.incy.platform.TunController

object VpnManager {
    private val mutableConnectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = mutableConnectionState.asStateFlow()
    private val mutableTraffic = MutableStateFlow(TrafficStats())
    val traffic: StateFlow<TrafficStats> = mutableTraffic.asStateFlow()
    private val mutableConfig = MutableStateFlow<VLESSConfig?>(null)
    val currentConfig: StateFlow<VLESSConfig?> = mutableConfig.asStateFlow()
    private val mutableDuration = MutableStateFlow<Long?>(null)
    val duration: StateFlow<Long?> = mutableDuration.asStateFlow()
    private val mutableError = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = mutableError.asStateFlow()
    /**
     * Set to true when the user attempted TUN mode on Windows but the
     * JVM isn't elevated.
     */
    private val mutableElevationRequired = MutableStateFlow(false)
    val elevationRequired: StateFlow<Boolean> = mutableElevationRequired.asStateFlow()
    fun clearElevationRequest() { mutableElevationRequired.value = false }

    private val xrayStats = XrayProcessManager()
    private val tunnelManager: TunController = when {
        llc.itdev.incy.platform.OsDetector.isMac() -> MacTunManager()
        llc.itdev.incy.platform.OsDetector.isWindows() -> WinTunDnsController()
        else -> LinuxTunManager()
    }

    // Restore DNS settings captured by an earlier session (Windows only).
    init {
        // An exception here would fail initialization of the whole object, so it is swallowed.
        runCatching {
            (tunnelManager as? WinTunDnsController)?.restoreStaleCapture()
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later connect,
     * disconnect or poll.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null
    private var mode: ConnectionMode = ConnectionMode.TUN
    private var lastServerHost: String = ""


    val isTransitioning: Boolean get() =
        mutableConnectionState.value == ConnectionState.CONNECTING ||
        mutableConnectionState.value == ConnectionState.DISCONNECTING ||
        mutableConnectionState.value == ConnectionState.RECONNECTING

    /**
     * Lets the UI enter CONNECTING before connect() is called; connect() accepts that state.
     */
    fun markConnecting() {
        mutableConnectionState.value = ConnectionState.CONNECTING
        mutableError.value = null
        // The duration of the previous session is left untouched.
    }

    /**
     * Sets the error before the state, so observers of ERROR already see the message.
     */
    fun fail(message: String) {
        mutableError.value = message
        mutableConnectionState.value = ConnectionState.ERROR
    }

    fun connect(
        config: VLESSConfig,
        configJson: String?,
        mode: ConnectionMode,
        tunEnabled: Boolean,
        tunName: String,
        proxyHost: String?,
        tunAddress: String?,
        dnsServer: String,
        killSwitch: Boolean,
        allowLan: Boolean,
        bypassList: List<String>,
        serverHost: String,
        captureDns: Boolean
    ) {
        this.lastServerHost = serverHost
        // CONNECTING is deliberately let through, so a call made after markConnecting() still
        // proceeds.
        if (mutableConnectionState.value == ConnectionState.DISCONNECTING ||
            mutableConnectionState.value == ConnectionState.RECONNECTING) {
            Log.warn("VpnSvc", "connect() skipped — already transitioning (${mutableConnectionState.value})")
            return
        }
        Log.info("VpnSvc", "connect() server=${config.displayName}, mode=$mode")

        // Windows TUN mode needs an elevated JVM; flag it so the UI can
        // ask for a relaunch instead of starting the tunnel.
        if (mode == ConnectionMode.TUN &&
            llc.itdev.incy.platform.OsDetector.isWindows() &&
            !llc.itdev.incy.platform.Elevation.isElevated()) {
            Log.warn("VpnSvc",
                "TUN mode requested but Windows JVM isn't elevated — surfacing elevation flag")
            // Leaves the state DISCONNECTED with no error, so the UI shows the elevation prompt
            // rather than a failure.
            mutableError.value = null
            mutableConnectionState.value = ConnectionState.DISCONNECTED
            mutableElevationRequired.value = true
            return
        }

        mutableConfig.value = config
        mutableConnectionState.value = ConnectionState.CONNECTING
        mutableError.value = null
        this.mode = mode

        // The kill switch is engaged before the tunnel is started.
        if (killSwitch) {
            // This is null when the host is blank or cannot be resolved, and engage() receives it
            // as is.
            val serverIp = resolveHostAddress(config.address)
            val result = KillSwitch.engage(
                serverIp,
                config.port,
                allowLan,
                bypassList,
            )
            if (result.isFailure) {
                val msg = "Kill switch engage failed: ${result.exceptionOrNull()?.message}"
                Log.error("VpnSvc", msg)
                mutableError.value = msg
                mutableConnectionState.value = ConnectionState.ERROR
                // Cleared so currentConfig does not point at a session that never started.
                mutableConfig.value = null
                return
            }
            Log.info("VpnSvc", "Kill switch engaged for $serverIp:${config.port}")
        }

        // A prebuilt config JSON takes precedence over one built from config.
        val json = configJson ?: ConfigBuilder.build(config)
        // Windows TUN goes through tunnelManager rather than the helper, after the elevation check
        // above.
        val useHelper = mode == ConnectionMode.TUN && (llc.itdev.incy.platform.OsDetector.isMac() || llc.itdev.incy.platform.OsDetector.isLinux())

        scope.launch {
            try {
                // TUN mode on macOS and Linux runs through the privileged helper.
                if (useHelper) {
                    val ok = XrayHelper.connect(json, config, llc.itdev.incy.platform.OsDetector.isMac())
                    if (!ok) {
                        if (captureDns) {
                            // Best-effort helper diagnostics; a second failure is ignored.
                            runCatching {
                                val diag = XrayHelper.diagnose()
                                if (diag.isNotEmpty()) {
                                    Log.error("VpnSvc",
                                        "Helper-side diagnostics:\n$diag")
                                }
                            }
                        }
                        throw Exception("Failed to start via privileged helper")
                    }
                } else {
                    if (tunEnabled) {
                        val tunAddr = tunAddress.orEmpty().let { if (it.contains("/")) it else "$it/24" }
                        val resolvedDns = dnsServer.trim().ifEmpty { "1.1.1.1" }
                        tunnelManager.start(json, tunAddr, resolvedDns, captureDns)
                    } else {
                        val bindHost = proxyHost.orEmpty().ifEmpty { "127.0.0.1" }
                        ProxyManager.enable(bindHost, 10808)
                        Log.info("VpnSvc", "System proxy enabled for $bindHost:10808")
                    }
                }

                // Check that xray is still running shortly after the start.
                kotlinx.coroutines.delay(800)
                if (useHelper || tunEnabled) {
                    val statusJson = XrayHelper.getStatus()
                    // Accepts an optional backslash before the colon. A missing field gives null,
                    // and only an explicit "0" on the helper path counts as a failure.
                    val xrayRunning = Regex("\"xray_running\"\\\\?:\\s*([01])").find(statusJson)?.groupValues?.get(1)
                    var failure: String? = null
                    if (useHelper && xrayRunning == "0") failure = "xray crashed on launch — check logs for geo asset errors"
                    if (failure != null) throw Exception(failure)
                }
            } catch (e: Exception) {
                val friendly = explainError(e.message)
                Log.error("VpnSvc",
                    "Connect failed — ${e.message}; with hint: $friendly")
                mutableError.value = friendly
                disconnect()
                return@launch
            }
            mutableConnectionState.value = ConnectionState.CONNECTED
            startPolling()
        }
    }

    fun disconnect() {
        // Ignored while CONNECTING, DISCONNECTING or RECONNECTING, so a repeated call during
        // teardown does nothing.
        if (isTransitioning) return
        mutableConnectionState.value = ConnectionState.DISCONNECTING
        scope.launch {
            stopPolling()
            try {
                ProxyManager.disable()
                runBlocking { tunnelManager.stop() }
                // Restore the DNS settings captured at start() (Windows only).
                (tunnelManager as? WinTunDnsController)?.restoreSystemDns()
                XrayHelper.disconnect()
                xrayStats.stop()
                // The kill switch is released last.
                if (KillSwitch.isEngaged()) {
                    KillSwitch.release()
                    Log.info("VpnSvc", "Kill switch released")
                }
            } catch (e: Exception) {
                Log.warn("VpnSvc", "stop() error (ignoring): ${e.message}")
            }
            mutableConnectionState.value = ConnectionState.DISCONNECTED
        }
    }

    /**
     * Best-effort synchronous teardown. A failing step is ignored and
     * the remaining steps still run.
     */
    fun shutdown() {
        // Same steps as disconnect(), but each one is isolated and run on the calling thread.
        // XrayHelper.cleanup() is used in place of disconnect().
        try { ProxyManager.disable() } catch (_: Exception) {}
        try { runBlocking { tunnelManager.stop() } } catch (_: Exception) {}
        try { (tunnelManager as? WinTunDnsController)?.restoreSystemDns() } catch (_: Exception) {}
        try { XrayHelper.cleanup() } catch (_: Exception) {}
        try { xrayStats.stop() } catch (_: Exception) {}
        try { if (KillSwitch.isEngaged()) KillSwitch.release() } catch (_: Exception) {}
        mutableConnectionState.value = ConnectionState.DISCONNECTED
    }

    /**
     * Clear kill-switch rules without touching the current tunnel.
     *
     * Returns true when the kill switch was engaged, false when there
     * was nothing to clear.
     */
    fun releaseKillSwitch(): Boolean {
        // A throwing isEngaged() counts as not engaged, so no release is attempted and false is
        // returned.
        val wasEngaged = try { KillSwitch.isEngaged() } catch (_: Exception) { false }
        if (wasEngaged) {
            try {
                KillSwitch.release()
            } catch (e: Exception) {
                Log.error("VpnSvc", "resetKillSwitch failed: ${e.message}")
            }
        }
        return wasEngaged
    }

    private fun resolveHostAddress(host: String): String? {
        if (host.isBlank()) return null
        // If it's already an IP literal, skip DNS.
        if (host.matches(Regex("""^\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}$""")) || host.contains(":")) {
            return host
        }
        return try {
            java.net.InetAddress.getByName(host).hostAddress
        } catch (e: Exception) {
            Log.warn("VpnSvc", "Could not resolve $host for kill switch: ${e.message}")
            null
        }
    }

    fun reconnect(
        config: VLESSConfig,
        configJson: String,
        mode: ConnectionMode,
        tunEnabled: Boolean,
        tunName: String,
        proxyHost: String?,
        tunAddress: String?,
        dnsServer: String,
        killSwitch: Boolean,
        allowLan: Boolean,
        bypassList: List<String>,
        serverHost: String,
        captureDns: Boolean = true
    ) {
        // Only a CONNECTED session can be reconnected; any other state makes this a no-op.
        if (isTransitioning || mutableConnectionState.value != ConnectionState.CONNECTED) return
        this.lastServerHost = serverHost
        this.mode = mode
        mutableConnectionState.value = ConnectionState.RECONNECTING
        val useHelper = mode == ConnectionMode.TUN && (llc.itdev.incy.platform.OsDetector.isMac() || llc.itdev.incy.platform.OsDetector.isLinux())

        scope.launch {
            stopPolling()
            try {
                if (tunEnabled) {
                    // On the helper path the running tunnel is not stopped here;
                    // XrayHelper.connect() is called directly.
                    if (useHelper) {
                        val ok = XrayHelper.connect(configJson, config, llc.itdev.incy.platform.OsDetector.isMac())
                        if (!ok) throw Exception("Failed to restart via privileged helper")
                    } else {
                        tunnelManager.stop()
                        xrayStats.stop()
                        val tunAddr = tunAddress.orEmpty().let { if (it.contains("/")) it else "$it/24" }
                        tunnelManager.start(configJson, tunAddr, dnsServer.trim().ifEmpty { "1.1.1.1" }, captureDns)
                    }
                } else {
                    // Switching to proxy mode stops the TUN tunnel before the system proxy is
                    // enabled.
                    tunnelManager.stop()
                    val bindHost = proxyHost.orEmpty().ifEmpty { "127.0.0.1" }
                    ProxyManager.enable(bindHost, 10808)
                }
            } catch (e: Exception) {
                val friendly = explainError(e.message)
                Log.error("VpnSvc",
                    "Reconnect failed — ${e.message}; with hint: $friendly")
                mutableError.value = friendly
                disconnect()
                return@launch
            }
            mutableConnectionState.value = ConnectionState.CONNECTED
            // Bring polling back. Without this the traffic meter
            // stays frozen at whatever it was at disconnect.
            startPolling()
        }
    }

    private fun readLinuxTrafficCounters(): Pair<Long, Long>? {
        return try {
            val iface = TunController.TUN_DEVICE
            val txFile = java.io.File("/sys/class/net/$iface/statistics/tx_bytes")
            val rxFile = java.io.File("/sys/class/net/$iface/statistics/rx_bytes")
            // A missing sysfs entry means the device does not exist, so there is nothing to
            // report.
            if (!txFile.exists() || !rxFile.exists()) return null
            // Unparsable counter text reads as 0 rather than failing the whole sample.
            val tx = txFile.readText().trim().toLongOrNull() ?: 0L
            val rx = rxFile.readText().trim().toLongOrNull() ?: 0L
            Pair(tx, rx)
        } catch (_: Exception) { null }
    }

    /** Byte counters of the macOS TUN interface, read from `netstat -ib`. */
    private fun readMacTrafficCounters(): Pair<Long, Long>? {
        // Only MacTunManager exposes a backend interface name; without one no counters are read.
        val backendName = if (tunnelManager is MacTunManager) MacTunManager.getBackendName() else null
        if (backendName == null) return null
        return try {
            val proc = ProcessBuilder("netstat", "-ib", "-I", backendName)
                .redirectErrorStream(true)
                .start()
            val out = proc.inputStream.bufferedReader().readText()
            proc.waitFor(5, TimeUnit.SECONDS)
            // If the process is still running after the wait, exitValue() throws and the catch
            // returns null.
            if (proc.exitValue() != 0) return null
            // Find the first line for our interface and take the
            // Ibytes / Obytes columns.
            val line = out.lines().firstOrNull { it.startsWith(backendName) } ?: return null
            val cols = line.trim().split("\\s+".toRegex())
            // Lines with fewer than 9 columns are rejected before any offset is chosen.
            if (cols.size < 9) return null
            // A positive number in column 3 moves the byte columns to
            // 5 and 8; otherwise they sit at 6 and 9.
            val offset = if (cols[3].toLongOrNull() != null && cols[3].toLong() > 0) 5 else 6
            // Guarantees that index offset + 3 exists before either byte column is read.
            if (cols.size <= offset + 3) return null
            val ibytes = cols.getOrNull(offset)?.toLongOrNull() ?: 0L
            val obytes = cols.getOrNull(offset + 3)?.toLongOrNull() ?: 0L
            // netstat's Obytes is the uplink, so it goes first to keep the (uplink, downlink)
            // order.
            Pair(obytes, ibytes)
        } catch (e: Exception) {
            null
        }
    }

    /** Byte counters of the Windows TUN interface, read from
     *  `netsh interface ipv4 show subinterfaces`. */
    private fun readWindowsTrafficCounters(): Pair<Long, Long>? {
        return try {
            val iface = TunController.TUN_DEVICE
            // Columns: MTU  MediaSenseState  Bytes In  Bytes Out  Interface.
            // Find the row matching our device name.
            val proc = ProcessBuilder("netsh", "interface", "ipv4", "show", "subinterfaces")
                .redirectErrorStream(true)
                .start()
            val out = proc.inputStream.bufferedReader().readText()
            proc.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)
            if (proc.exitValue() != 0) return null
            val line = out.lines().firstOrNull { it.contains(iface) } ?: return null
            val cols = line.trim().split("\\s+".toRegex())
            // Columns are taken by index from the start, since the
            // trailing interface name may itself contain spaces.
            if (cols.size < 4) return null
            val bytesIn = cols[2].toLongOrNull() ?: 0
            val bytesOut = cols[3].toLongOrNull() ?: 0
            // Swapped into (uplink, downlink) order, because netsh lists bytes in before bytes
            // out.
            Pair(bytesOut, bytesIn)
        } catch (_: Exception) { null }
    }

    /** Byte counters of the TUN device for the current OS. */
    private fun readTunTrafficCounters(): Pair<Long, Long>? {
        if (llc.itdev.incy.platform.OsDetector.isMac()) {
            return readMacTrafficCounters()
        }
        if (llc.itdev.incy.platform.OsDetector.isWindows()) {
            // WindowsNetStats is tried first, and parsing netsh output is the fallback.
            return WindowsNetStats.readCounters() ?: readWindowsTrafficCounters()
        }
        return readLinuxTrafficCounters()
    }

    /** Query xray's stats API (127.0.0.1:10813) for cumulative
     *  outbound up/down across every outbound tag. */
    private fun readXrayTrafficCounters(): Pair<Long, Long>? {
        return try {
            val binaryName = if (llc.itdev.incy.platform.OsDetector.isWindows()) "xray.exe" else "xray"
            // On macOS the binary under bin/macos wins; otherwise the one directly in binDir is
            // used, and null is returned if neither exists.
            val xrayExe = java.io.File(llc.itdev.incy.platform.PlatformPaths.binDir, "macos").let { dir ->
                val candidate = java.io.File(dir, binaryName)
                if (llc.itdev.incy.platform.OsDetector.isMac() && candidate.exists()) candidate
                else java.io.File(llc.itdev.incy.platform.PlatformPaths.binDir, binaryName).takeIf { it.exists() }
            } ?: return null
            val proc = ProcessBuilder(
                xrayExe.absolutePath,
                "api", "statsquery",
                "--server=127.0.0.1:10813",
                "-pattern", ""
            ).redirectErrorStream(true).also {
                // Points xray at the app's geo asset directory.
                it.environment()["XRAY_LOCATION_ASSET"] = llc.itdev.incy.platform.PlatformPaths.geoAssetsPath
            }.start()
            // readText() blocks until the pipe closes, so the output is
            // read on another thread and both the process wait and the
            // read are bounded by timeouts.
            val output = java.util.concurrent.CompletableFuture.supplyAsync {
                proc.inputStream.bufferedReader().readText()
            }
            val ok = proc.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)
            // On timeout the process is killed, and this sample yields no data.
            if (!ok) { proc.destroyForcibly(); return null }
            val result = try { output.get(1, java.util.concurrent.TimeUnit.SECONDS) } catch (_: Exception) { return null }
            if (proc.exitValue() != 0) return null
            // Output holds `name: "<tag>"` lines, each followed by a
            // `value: <number>` line. Outbound tags end in "uplink" or
            // "downlink"; names containing "api" are skipped.
            var up = 0L; var down = 0L
            var currentName = ""
            for (ln in result.lines()) {
                val trimmed = ln.trim()
                if (trimmed.startsWith("name:")) {
                    // Takes the text between the first pair of quotes; a line without quotes
                    // yields the whole remainder.
                    currentName = trimmed.substringAfter("\"").substringBefore("\"")
                } else if (trimmed.startsWith("value:")) {
                    val v = trimmed.substringAfter("value:").trim().toLongOrNull() ?: 0L
                    if (!currentName.contains("api")) {
                        when {
                            // Totals are summed across every outbound, for example
                            // "outbound>>><tag>>>>traffic>>>uplink".
                            currentName.startsWith("outbound>>>") && currentName.endsWith("uplink") -> up += v
                            currentName.startsWith("outbound>>>") && currentName.endsWith("downlink") -> down += v
                        }
                    }
                }
            }
            // All-zero totals count as no data, so the caller falls back to TUN device counters.
            if (up <= 0 && down <= 0) null else up to down
        } catch (_: Exception) { null }
    }

    /** Human-friendly hint for a connect failure. On Linux a failure
     *  to spawn a process is explained as a missing
     *  privilege-escalation agent. */
    private fun explainError(raw: String?): String {
        val message = raw ?: "unknown error"
        return if (llc.itdev.incy.platform.OsDetector.isLinux() &&
            (message.contains("posix_spawn", ignoreCase = true) ||
             message.contains("Cannot run program", ignoreCase = true) ||
             message.contains("error=13") ||
             message.contains("error: 13")
            )) {
            "No privilege-escalation agent (pkexec/sudo/doas) is available. " +
                "TUN mode needs root to configure routing. On Steam Deck / " +
                "immutable or sandboxed installs this often isn't exposed — " +
                "install the .deb / .rpm into a mutable system, or use " +
                "System Proxy mode instead."
        } else message
    }

    private fun startPolling() {
        // The job is kept so that stopPolling() can cancel this endless loop.
        job = scope.launch {
            var lastRx: Long = 0
            var lastTx: Long = 0

            while (true) {
                kotlinx.coroutines.delay(1000)
                // The loop keeps ticking while not CONNECTED but reads nothing, and the baseline
                // is held.
                if (connectionState.value == ConnectionState.CONNECTED) {
                    // Pairs are (uplink, downlink).
                    val counters = readXrayTrafficCounters() ?: readTunTrafficCounters()
                    val cur = counters ?: continue
                    // The first sample only seeds the baseline, so speeds appear from the second
                    // tick on. Each value is bytes per one-second tick; for example, a downlink
                    // counter going from 10000 to 12500 gives 2500. coerceAtLeast(0) turns a
                    // counter that went backwards into zero rather than a negative speed, as
                    // happens when the source switches between xray stats and TUN counters.
                    if (lastRx > 0) {
                        mutableTraffic.update {
                            it.copy(
                                downlinkSpeed = (cur.second - lastRx).coerceAtLeast(0),
                                uplinkSpeed = (cur.first - lastTx).coerceAtLeast(0)
                            )
                        }
                    }
                    lastRx = cur.second
                    lastTx = cur.first
                }
            }
        }
    }

    private fun stopPolling() {
        job?.cancel()
        job = null
    }
}
