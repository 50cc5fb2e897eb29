/*
 * Keeps one process-wide VPN session as a set of StateFlows (state, traffic speeds, config, start
 * time, error text and an elevation flag). UI code reads these flows, and this object and
 * same-package code write the internal mutable ones. connect() checks the request on the caller's
 * thread and may engage the kill switch. It then hands the slow work to connectRoutine on the IO
 * scope, which starts xray, waits for its SOCKS5 listener, sets up the chosen mode, marks
 * CONNECTED and starts traffic polling. disconnect() and shutdown() undo those steps and release
 * the kill switch last, while reconnect() hands off to VpnReconnector.
 */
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
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.TrafficStats
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.KillSwitch
import llc.itdev.incy.platform.ProxyManager
import llc.itdev.incy.platform.TunController

/**
 * Public methods run on the caller's thread, while connectRoutine, the body of disconnect() and
 * the polling loop run on the IO scope, so these fields are read and written from several threads.
 */
object VpnManager {
    /**
     * Starts as DISCONNECTED. CONNECTING, RECONNECTING and DISCONNECTING mark work in progress,
     * and isTransitioning gates new requests on them.
     */
    internal val mutableConnectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = mutableConnectionState.asStateFlow()
    private val mutableTraffic = MutableStateFlow(TrafficStats())
    val traffic: StateFlow<TrafficStats> = mutableTraffic.asStateFlow()
    internal val mutableConfig = MutableStateFlow<VLESSConfig?>(null)
    val currentConfig: StateFlow<VLESSConfig?> = mutableConfig.asStateFlow()
    /**
     * Holds the wall-clock millis at which the session reached CONNECTED, not an elapsed length.
     * Nothing here sets it back to null, so after a disconnect it still holds the previous
     * session's start.
     */
    internal val mutableDuration = MutableStateFlow<Long?>(null)
    val duration: StateFlow<Long?> = mutableDuration.asStateFlow()
    /**
     * Cleared at the start of each connect attempt and set on every failure path before the state
     * moves to ERROR.
     */
    internal val mutableError = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = mutableError.asStateFlow()
    /**
     * Set to true when the user attempted TUN mode on Windows but the
     * JVM isn't elevated.
     */
    internal val mutableElevationRequired = MutableStateFlow(false)
    val elevationRequired: StateFlow<Boolean> = mutableElevationRequired.asStateFlow()
    /**
     * Only resets the flag. Connection state is left as connect() or connectRoutine set it
     * (DISCONNECTED).
     */
    fun clearElevationRequest() { mutableElevationRequired.value = false }

    /**
     * Starts xray in-process when the helper is not used. It is also the object whose
     * waitForSocks5() is polled in both start paths.
     */
    internal val xrayProcess = XrayProcessManager()
    /**
     * Chosen once, when the object is first touched. Any OS other than Windows, Linux included,
     * gets a MacTunManager.
     */
    internal val tunnelManager: TunController = when {
        llc.itdev.incy.platform.OsDetector.isMac -> MacTunManager()
        llc.itdev.incy.platform.OsDetector.isWindows -> WinTunDnsController()
        else -> MacTunManager()
    }

    // Restore DNS settings captured by an earlier session (Windows only).
    init {
        // Kotlin runs property initializers and init blocks in textual order, so tunnelManager is
        // already set here. Wrapping the call in runCatching keeps a restore failure from breaking
        // initialisation of the whole object.
        runCatching {
            (tunnelManager as? WinTunDnsController)?.restoreStaleCapture()
        }
    }

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later connect,
     * disconnect and polling launches still run. The IO dispatcher suits the blocking process
     * reads and DNS lookups done below.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Handle of the current traffic loop. stopPolling() cancels it and sets it to null.
     */
    private var pollingJob: Job? = null
    private var mode: ConnectionMode = ConnectionMode.TUN
    /**
     * Written by connect() before its guards, so even a skipped call updates it. connectRoutine
     * reads it when enabling the system proxy.
     */
    internal var lastServerHost: String = ""


    /**
     * disconnect() and reconnect() return early in any of these three states, while connect()
     * refuses only DISCONNECTING and RECONNECTING.
     */
    val isTransitioning: Boolean get() =
        mutableConnectionState.value == ConnectionState.CONNECTING ||
        mutableConnectionState.value == ConnectionState.DISCONNECTING ||
        mutableConnectionState.value == ConnectionState.RECONNECTING

    /**
     * Only flips the state and clears the error; nothing is started. A later connect() still
     * proceeds, because CONNECTING is not among the states it refuses.
     */
    fun markConnecting() {
        mutableConnectionState.value = ConnectionState.CONNECTING
        mutableError.value = null
        // The duration of the previous session is left untouched.
    }

    /**
     * The error is written before the state, so an observer reacting to ERROR already sees the
     * message. Config, kill switch and running processes are left untouched.
     */
    fun fail(message: String) {
        mutableError.value = message
        mutableConnectionState.value = ConnectionState.ERROR
    }

    /**
     * Returns before the tunnel is up; the result shows up later in connectionState and error.
     * bypassList and allowLan feed only the kill switch, and the remaining tunnel arguments are
     * forwarded to connectRoutine.
     */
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
        // Returning here leaves config and error as they were; only lastServerHost has been
        // updated.
        if (mutableConnectionState.value == ConnectionState.DISCONNECTING ||
            mutableConnectionState.value == ConnectionState.RECONNECTING) {
            AppLogger.warn("VpnSvc", "connect() skipped — already transitioning (${mutableConnectionState.value})")
            return
        }
        AppLogger.info("VpnSvc", "connect() server=${config.displayName}, mode=$mode")

        // Windows TUN mode needs an elevated JVM; flag it so the UI can
        // ask for a relaunch instead of starting the tunnel.
        if (mode == ConnectionMode.TUN &&
            llc.itdev.incy.platform.OsDetector.isWindows &&
            !llc.itdev.incy.platform.Elevation.isElevated()) {
            AppLogger.warn("VpnSvc",
                "TUN mode requested but Windows JVM isn't elevated — surfacing elevation flag")
            mutableError.value = null
            mutableConnectionState.value = ConnectionState.DISCONNECTED
            // The elevation flag is set last, after the state is already DISCONNECTED and the
            // error cleared. Nothing has been started, so nothing needs teardown.
            mutableElevationRequired.value = true
            return
        }

        // The config is published before the kill switch step and cleared again if engaging it
        // fails.
        mutableConfig.value = config
        mutableConnectionState.value = ConnectionState.CONNECTING
        mutableError.value = null
        this.mode = mode

        // The kill switch is engaged before the tunnel is started.
        if (killSwitch) {
            // Resolution runs synchronously on the caller's thread. A null result (blank or
            // unresolvable host) is passed to engage() unchanged.
            val serverIp = resolveHostAddress(config.address)
            val result = KillSwitch.engage(
                serverIp,
                config.port,
                allowLan,
                bypassList,
            )
            // No tunnel or xray has started yet, so clearing the config and reporting ERROR is the
            // whole rollback.
            if (result.isFailure) {
                val msg = "Kill switch engage failed: ${result.exceptionOrNull()?.message}"
                AppLogger.error("VpnSvc", msg)
                mutableError.value = msg
                mutableConnectionState.value = ConnectionState.ERROR
                mutableConfig.value = null
                return
            }
            AppLogger.info("VpnSvc", "Kill switch engaged for $serverIp:${config.port}")
        }

        // Caller-supplied JSON takes priority; for example, a null configJson makes ConfigBuilder
        // build it from config.
        val json = configJson ?: ConfigBuilder.build(config)
        // The elevated helper is used only for TUN on macOS or Linux. TUN on Windows, and every
        // proxy mode on any OS, use the in-process xray; for example, SYSTEM_PROXY on macOS gives
        // false.
        val useHelper = mode == ConnectionMode.TUN && (llc.itdev.incy.platform.OsDetector.isMac || llc.itdev.incy.platform.OsDetector.isLinux)

        // releaseOnFailure mirrors killSwitch, so a kill switch engaged above is released if the
        // routine never reaches CONNECTED.
        scope.launch {
            connectRoutine(
                useXrayHelper = useHelper,
                configJson = json,
                config = config,
                captureDns = captureDns,
                connectionMode = mode,
                releaseOnFailure = killSwitch,
                tunEnabled = tunEnabled,
                tunName = tunName,
                proxyHost = proxyHost.orEmpty(),
                tunAddress = tunAddress.orEmpty(),
                dnsServer = dnsServer
            )
        }
    }

    fun disconnect() {
        // A disconnect during CONNECTING is ignored, so it cannot interrupt a connectRoutine still
        // in progress.
        if (isTransitioning) return
        mutableConnectionState.value = ConnectionState.DISCONNECTING
        scope.launch {
            // Polling stops first, so no sample is taken from a half-removed tunnel and the speeds
            // shown drop to zero.
            stopPolling()
            // One try covers every step: an exception skips the steps after it, is logged, and the
            // state still ends as DISCONNECTED.
            try {
                ProxyManager.disable()
                // runBlocking holds this IO thread until the suspending tunnel stop finishes, so
                // DNS restore and xray stop run after it.
                runBlocking { tunnelManager.stop() }
                // Restore the DNS settings captured at start() (Windows only).
                (tunnelManager as? WinTunDnsController)?.restoreSystemDns()
                tunnelTeardown()
                xrayProcess.stop()
                // The kill switch is released last.
                if (KillSwitch.isEngaged()) {
                    KillSwitch.release()
                    AppLogger.info("VpnSvc", "Kill switch released")
                }
            } catch (e: Exception) {
                AppLogger.warn("VpnSvc", "stop() error (ignoring): ${e.message}")
            }
            // Set only after all the steps above, so observers see DISCONNECTING for the whole
            // teardown.
            mutableConnectionState.value = ConnectionState.DISCONNECTED
        }
    }

    /**
     * Best-effort synchronous teardown. A failing step is ignored and
     * the remaining steps still run.
     */
    fun shutdown() {
        // Same steps as disconnect(), but each one is isolated and run on the calling thread.
        // XrayHelper.cleanup() is used in place of tunnelTeardown().
        try { ProxyManager.disable() } catch (_: Exception) {}
        // Runs from any state with no isTransitioning check. It does not cancel polling, but the
        // loop stops sampling once the state below is no longer CONNECTED.
        try { runBlocking { tunnelManager.stop() } } catch (_: Exception) {}
        try { (tunnelManager as? WinTunDnsController)?.restoreSystemDns() } catch (_: Exception) {}
        try { XrayHelper.cleanup() } catch (_: Exception) {}
        try { xrayProcess.stop() } catch (_: Exception) {}
        try { if (KillSwitch.isEngaged()) KillSwitch.release() } catch (_: Exception) {}
        // Set even when every step above failed.
        mutableConnectionState.value = ConnectionState.DISCONNECTED
    }

    /**
     * Clear kill-switch rules without touching the current tunnel.
     *
     * Returns true when the kill switch was engaged, false when there
     * was nothing to clear.
     */
    fun releaseKillSwitch(): Boolean {
        // If querying the kill switch throws, it is treated as not engaged and the method returns
        // false.
        val wasEngaged = try { KillSwitch.isEngaged() } catch (_: Exception) { false }
        if (wasEngaged) {
            try {
                // A release failure is only logged; the method still returns true, since the kill
                // switch was engaged.
                KillSwitch.release()
            } catch (e: Exception) {
                AppLogger.error("VpnSvc", "resetKillSwitch failed: ${e.message}")
            }
        }
        return wasEngaged
    }

    internal fun resolveHostAddress(host: String): String? {
        if (host.isBlank()) return null
        // If it's already an IP literal, skip DNS.
        if (host.matches(Regex("""^\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}$""")) || host.contains(":")) {
            return host
        }
        return try {
            java.net.InetAddress.getByName(host).hostAddress
        } catch (e: Exception) {
            AppLogger.warn("VpnSvc", "Could not resolve $host for kill switch: ${e.message}")
            null
        }
    }

    /**
     * Works only from CONNECTED and when no transition is running; otherwise it returns silently.
     * The mode, server host and RECONNECTING state are set here, and the rest of the swap is done
     * by VpnReconnector on the IO scope. mutableConfig is not written here.
     */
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
        if (isTransitioning || mutableConnectionState.value != ConnectionState.CONNECTED) return
        this.lastServerHost = serverHost
        this.mode = mode
        mutableConnectionState.value = ConnectionState.RECONNECTING
        // Same rule as in connect(): only TUN on macOS or Linux goes through the helper.
        val useHelper = mode == ConnectionMode.TUN && (llc.itdev.incy.platform.OsDetector.isMac || llc.itdev.incy.platform.OsDetector.isLinux)

        scope.launch {
            VpnReconnector(
                config = config,
                killSwitch = killSwitch,
                allowLan = allowLan,
                bypassList = bypassList,
                configJson = configJson,
                useHelper = useHelper,
                captureDns = captureDns,
                mode = mode,
                strictMode = false,
                serverAddress = serverHost,
                tunAddress = tunAddress.orEmpty(),
                socksAddress = proxyHost.orEmpty().ifEmpty { "127.0.0.1" },
                dnsAddress = dnsServer
            ).run()
        }
    }

    /**
     * Reads the kernel's cumulative counters for the TUN device from sysfs. Returns (tx, rx), i.e.
     * (uplink, downlink); it gives null if either file is missing and 0 for unparseable text.
     */
    private fun readLinuxTrafficCounters(): Pair<Long, Long>? {
        return try {
            val iface = TunController.TUN_DEVICE
            val txFile = java.io.File("/sys/class/net/$iface/statistics/tx_bytes")
            val rxFile = java.io.File("/sys/class/net/$iface/statistics/rx_bytes")
            if (!txFile.exists() || !rxFile.exists()) return null
            val tx = txFile.readText().trim().toLongOrNull() ?: 0L
            val rx = rxFile.readText().trim().toLongOrNull() ?: 0L
            Pair(tx, rx)
        } catch (_: Exception) { null }
    }

    /** Byte counters of the macOS TUN interface, read from `netstat -ib`. */
    private fun readMacTrafficCounters(): Pair<Long, Long>? {
        // Returns null unless the controller is a MacTunManager and reports an interface name,
        // since that name selects both the netstat interface and the output row.
        val backendName = if (tunnelManager is MacTunManager) MacTunManager.getBackendName() else null
        if (backendName == null) return null
        return try {
            val proc = ProcessBuilder("netstat", "-ib", "-I", backendName)
                .redirectErrorStream(true)
                .start()
            val out = proc.inputStream.bufferedReader().readText()
            // readText() has already read to end of stream. If the process is somehow still
            // running, exitValue() throws, and the catch turns that into null.
            proc.waitFor(5, TimeUnit.SECONDS)
            if (proc.exitValue() != 0) return null
            // Find the first line for our interface and take the
            // Ibytes / Obytes columns.
            val line = out.lines().firstOrNull { it.startsWith(backendName) } ?: return null
            // A row must split into at least 9 whitespace-separated columns to be considered.
            val cols = line.trim().split("\\s+".toRegex())
            if (cols.size < 9) return null
            // A positive number in column 3 moves the byte columns to
            // 5 and 8; otherwise they sit at 6 and 9.
            val offset = if (cols[3].toLongOrNull() != null && cols[3].toLong() > 0) 5 else 6
            if (cols.size <= offset + 3) return null
            val ibytes = cols.getOrNull(offset)?.toLongOrNull() ?: 0L
            val obytes = cols.getOrNull(offset + 3)?.toLongOrNull() ?: 0L
            // Swapped to (out, in) so the pair is (uplink, downlink), like the other readers.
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
            // The first line containing the device name as a substring is used; any line that
            // matches also qualifies.
            val line = out.lines().firstOrNull { it.contains(iface) } ?: return null
            val cols = line.trim().split("\\s+".toRegex())
            // Columns are taken by index from the start, since the
            // trailing interface name may itself contain spaces.
            if (cols.size < 4) return null
            // Example row "1500 1 12345 6789 <name>" gives bytesIn 12345 and bytesOut 6789,
            // returned as (6789, 12345). A non-numeric cell counts as 0.
            val bytesIn = cols[2].toLongOrNull() ?: 0
            val bytesOut = cols[3].toLongOrNull() ?: 0
            Pair(bytesOut, bytesIn)
        } catch (_: Exception) { null }
    }

    /** Byte counters of the TUN device for the current OS. */
    private fun readTunTrafficCounters(): Pair<Long, Long>? {
        if (llc.itdev.incy.platform.OsDetector.isMac) {
            return readMacTrafficCounters()
        }
        if (llc.itdev.incy.platform.OsDetector.isWindows) {
            // WindowsNetStats is tried first; netsh runs only when it returns null.
            return WindowsNetStats.readTrafficBytes() ?: readWindowsTrafficCounters()
        }
        // Any OS that is neither macOS nor Windows is read through sysfs.
        return readLinuxTrafficCounters()
    }

    /** Query xray's stats API (127.0.0.1:10813) for cumulative
     *  outbound up/down across every outbound tag. */
    private fun readXrayTrafficCounters(): Pair<Long, Long>? {
        return try {
            val binaryName = if (llc.itdev.incy.platform.OsDetector.isWindows) "xray.exe" else "xray"
            // On macOS the binary in the "macos" subfolder wins if present; otherwise the plain
            // bin folder is used. If neither exists, the method returns null before starting any
            // process.
            val xrayExe = java.io.File(llc.itdev.incy.platform.PlatformPaths.binDir, "macos").let { dir ->
                val candidate = java.io.File(dir, binaryName)
                if (llc.itdev.incy.platform.OsDetector.isMac && candidate.exists()) candidate
                else java.io.File(llc.itdev.incy.platform.PlatformPaths.binDir, binaryName).takeIf { it.exists() }
            } ?: return null
            val proc = ProcessBuilder(
                xrayExe.absolutePath,
                "api", "statsquery",
                "--server=127.0.0.1:${ConfigBuilder.API_PORT}",
                "-pattern", ""
            ).redirectErrorStream(true).also {
                // Points xray at the folder holding its geo asset files.
                it.environment()["XRAY_LOCATION_ASSET"] = llc.itdev.incy.platform.PlatformPaths.geoAssetsPath
            }.start()
            // readText() blocks until the pipe closes, so the output is
            // read on another thread and both the process wait and the
            // read are bounded by timeouts.
            val output = java.util.concurrent.CompletableFuture.supplyAsync {
                proc.inputStream.bufferedReader().readText()
            }
            // The process gets 3 s to exit and is force-killed on timeout. The reader then gets 1
            // more second, so a hung query never blocks a polling tick much beyond 4 s.
            val ok = proc.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)
            if (!ok) { proc.destroyForcibly(); return null }
            val result = try { output.get(1, java.util.concurrent.TimeUnit.SECONDS) } catch (_: Exception) { return null }
            if (proc.exitValue() != 0) return null
            // Output holds `name: "<tag>"` lines, each followed by a
            // `value: <number>` line. Outbound tags end in "uplink" or
            // "downlink"; names containing "api" are skipped.
            var up = 0L; var down = 0L
            // Holds the last name seen, so each value line is credited to the name line before it.
            var currentName = ""
            for (ln in result.lines()) {
                val trimmed = ln.trim()
                if (trimmed.startsWith("name:")) {
                    currentName = trimmed.substringAfter("\"").substringBefore("\"")
                } else if (trimmed.startsWith("value:")) {
                    val v = trimmed.substringAfter("value:").trim().toLongOrNull() ?: 0L
                    if (!currentName.contains("api")) {
                        when {
                            currentName.startsWith("outbound>>>") && currentName.endsWith("uplink") -> up += v
                            currentName.startsWith("outbound>>>") && currentName.endsWith("downlink") -> down += v
                        }
                    }
                }
            }
            // Null when both totals are zero or below, so polling falls back to the TUN interface
            // counters.
            if (up <= 0 && down <= 0) null else up to down
        } catch (_: Exception) { null }
    }

    /** Human-friendly hint for a connect failure. On Linux a failure
     *  to spawn a process is explained as a missing
     *  privilege-escalation agent. */
    internal fun explainError(raw: String?): String {
        // A null message becomes "unknown error". The long hint replaces the message only on Linux
        // when a spawn or permission-denied pattern matches; everywhere else the text is returned
        // as is.
        val message = raw ?: "unknown error"
        return if (llc.itdev.incy.platform.OsDetector.isLinux &&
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

    /**
     * Each call launches a new loop with a zero baseline. The loop never ends by itself; only
     * cancellation through stopPolling() stops it, at the delay.
     */
    internal fun startPolling() {
        pollingJob = scope.launch {
            var lastRx: Long = 0
            var lastTx: Long = 0

            while (true) {
                kotlinx.coroutines.delay(1000)
                // Ticks outside CONNECTED are skipped but the baseline is kept, so the first
                // difference after returning to CONNECTED covers the whole gap.
                if (connectionState.value == ConnectionState.CONNECTED) {
                    // Pairs are (uplink, downlink).
                    val counters = readXrayTrafficCounters() ?: readTunTrafficCounters() ?: continue
                    // The first positive downlink reading only sets the baseline. Example:
                    // baseline rx 10 000 and new rx 15 000 give downlinkSpeed 5000 bytes for that
                    // one-second tick. A counter that went down gives 0.
                    if (lastRx > 0) {
                        mutableTraffic.update {
                            it.copy(
                                downlinkSpeed = (counters.second - lastRx).coerceAtLeast(0),
                                uplinkSpeed = (counters.first - lastTx).coerceAtLeast(0)
                            )
                        }
                    }
                    // The baseline is updated even on the seeding tick, so the next tick yields a
                    // real difference.
                    lastRx = counters.second
                    lastTx = counters.first
                }
            }
        }
    }

    internal fun stopPolling() {
        // Cancelling is safe when no loop is running, since the handle may be null.
        pollingJob?.cancel()
        pollingJob = null
        // The last session's speeds are not carried into the next one.
        mutableTraffic.value = TrafficStats()
    }

    /**
     * Releases the kill switch if release is requested and it is engaged.
     * Errors during release are ignored.
     */
    private fun releaseEngine(release: Boolean) {
        // Both the engaged check and the release are inside the try, so a failure in either is
        // swallowed.
        try {
            if (release && KillSwitch.isEngaged()) KillSwitch.release()
        } catch (_: Exception) {}
    }

    /**
     * Every early return below first sets the error and then ERROR (or the elevation flag) so the
     * UI sees the outcome. The finally block runs on each of those returns too.
     */
    private suspend fun connectRoutine(
        useXrayHelper: Boolean,
        configJson: String,
        config: VLESSConfig,
        captureDns: Boolean,
        connectionMode: ConnectionMode,
        releaseOnFailure: Boolean,
        tunEnabled: Boolean,
        tunName: String,
        proxyHost: String,
        tunAddress: String,
        dnsServer: String
    ) {
                try {
                    // 1. Start xray
                    if (useXrayHelper) {
                        AppLogger.debug("VpnSvc", "Step 1: Starting xray via XrayHelperRuntime (single auth prompt)...")
                        // The helper path gets the xray start, and optional system DNS capture,
                        // done in one elevated call. Its failure is handled here and not by
                        // xrayProcess.
                        val result = XrayHelper.XrayTunnelStart(configJson, config.address, emptyList(), dnsEnabled = captureDns)(scope)
                        // fold is inline, so the return in onFailure leaves connectRoutine itself.
                        // The finally block below still runs and can release the kill switch.
                        result.fold(
                            onSuccess = { tun ->
                                AppLogger.debug("VpnSvc", "Step 1: helper attached TUN $tun")
                            },
                            onFailure = { e ->
                                XrayHelper.cleanup()
                                val msg = "Failed to start xray helper: ${explainError(e.message)}"
                                AppLogger.error("VpnSvc", msg)
                                mutableError.value = msg
                                mutableConnectionState.value = ConnectionState.ERROR
                                return
                            },
                        )
                    } else {
                        // Repeats the restore done at initialisation on every Windows TUN connect,
                        // so DNS captured earlier is put back before step 3 captures it again.
                        if (connectionMode == ConnectionMode.TUN && llc.itdev.incy.platform.OsDetector.isWindows) {
                            (tunnelManager as? WinTunDnsController)?.restoreStaleCapture()
                        }
                        AppLogger.debug("VpnSvc", "Step 1: Starting xray in-process via libincycore...")
                        // onFailure is inline, so the return exits connectRoutine. The in-process
                        // start reports errors without the helper cleanup used above.
                        xrayProcess.start(configJson).onFailure { e ->
                            val msg = "Failed to start xray: ${e.message}"
                            AppLogger.error("VpnSvc", msg)
                            mutableError.value = msg
                            mutableConnectionState.value = ConnectionState.ERROR
                            return
                        }
                    }

                    // 2. Wait for the SOCKS5 listener
                    AppLogger.debug("VpnSvc", "Step 2: Waiting for xray SOCKS5 on :10808...")
                    // Polled on xrayProcess in both paths, including when the helper started xray.
                    val ready = xrayProcess.waitForSocks5()
                    if (!ready) {
                        // Teardown matches how xray was started. The helper path runs
                        // XrayHelper.cleanup (DNS, routes and the helper's xray), and the in-process
                        // path stops xrayProcess.
                        if (useXrayHelper) {
                            XrayHelper.runCleanup()
                        } else {
                            xrayProcess.stop()
                        }
                        val msg = "Xray не ответил за 20 сек. Возможно, сервер использует медленный " +
                            "handshake (Reality / Hysteria / Tuic) или антивирус первый раз сканирует " +
                            "файлы приложения. Попробуйте ещё раз или выберите другой сервер."
                        AppLogger.error("VpnSvc", msg)
                        mutableError.value = msg
                        mutableConnectionState.value = ConnectionState.ERROR
                        return
                    }
                    AppLogger.debug("VpnSvc", "Step 2: xray ready")

                    // 3. Connection mode setup.
                    when (connectionMode) {
                        ConnectionMode.SYSTEM_PROXY -> {
                            AppLogger.debug("VpnSvc", "Step 3: Enabling system proxy...")
                            // Uses the host stored by connect() or reconnect(), not the config's
                            // address.
                            ProxyManager.enable(serverHost = lastServerHost)
                        }
                        ConnectionMode.PROXY_ONLY -> {
                            AppLogger.debug("VpnSvc", "Step 3: Proxy Only — nothing to do")
                        }
                        else -> {
                            AppLogger.debug("VpnSvc", "Step 3: Waiting for TUN + installing routes (timeout 60s)...")
                            // withTimeoutOrNull gives null on timeout and cancels the TUN setup.
                            // A failed Result means setup ran and reported an error, so the two
                            // cases are handled apart.
                            val result = withTimeoutOrNull(60000L) {
                                // Bounded to 60 000 ms (60 s) by the enclosing withTimeoutOrNull.
                                // ConfigBuilder.SOCKS_PORT is the same port xray was configured to
                                // listen on.
                                tunnelManager.start(ConfigBuilder.SOCKS_PORT, config.address, false, "warning", null, null, "ipv4")
                            }
                            when {
                                result == null -> {
                                    // The cancelled setup may have left routes or DNS behind.
                                    tunnelManager.stop()
                                    if (useXrayHelper) {
                                        XrayHelper.runCleanup()
                                    } else {
                                        xrayProcess.stop()
                                    }
                                    val msg = "TUN setup timed out (60s)"
                                    AppLogger.error("VpnSvc", msg)
                                    mutableError.value = msg
                                    mutableConnectionState.value = ConnectionState.ERROR
                                    return
                                }
                                result.isFailure -> {
                                    val ex = result.exceptionOrNull()
                                    if (useXrayHelper) {
                                        XrayHelper.runCleanup()
                                    } else {
                                        xrayProcess.stop()
                                    }
                                    // Gives the same visible outcome as the elevation pre-check in
                                    // connect(): DISCONNECTED, no error, flag set.
                                    if (ex is NotElevatedException) {
                                        // Not surfaced as ERROR; the elevation flag is set instead.
                                        AppLogger.warn("VpnSvc", "TUN needs admin — surfacing elevation flag")
                                        mutableError.value = null
                                        mutableConnectionState.value = ConnectionState.DISCONNECTED
                                        mutableElevationRequired.value = true
                                        return
                                    }

                                    val msg = "Failed to start TUN: ${ex?.message}"
                                    AppLogger.error("VpnSvc", msg)
                                    mutableError.value = msg
                                    mutableConnectionState.value = ConnectionState.ERROR
                                    return
                                }
                            }
                            AppLogger.debug("VpnSvc", "Step 3: TUN started")
                            // Failures here are only logged; the connection proceeds.
                            if (captureDns && llc.itdev.incy.platform.OsDetector.isWindows) {
                                // Catching Throwable also keeps Errors from failing a tunnel that
                                // is already up.
                                try {
                                    (tunnelManager as? WinTunDnsController)
                                        ?.captureSystemDns("198.18.0.2")
                                } catch (e: Throwable) {
                                    AppLogger.warn("VpnSvc", "captureSystemDns failed: ${e.message}")
                                }
                            }
                        }
                    }

                    AppLogger.info("VpnSvc", "Connected!")
                    // State is set before the timestamp and before polling starts, so the loop's
                    // first tick already sees CONNECTED.
                    mutableConnectionState.value = ConnectionState.CONNECTED
                    mutableDuration.value = System.currentTimeMillis()

                    startPolling()

                } catch (e: Exception) {
                    // Cleans up both start paths no matter which one was used. Each step is
                    // isolated so one failure does not skip the rest, and the kill switch is
                    // released here even when releaseOnFailure is false.
                    try { XrayHelper.cleanup() } catch (_: Exception) {}
                    try { xrayProcess.stop() } catch (_: Exception) {}
                    try { tunnelManager.stop() } catch (_: Exception) {}
                    try { if (KillSwitch.isEngaged()) KillSwitch.release() } catch (_: Exception) {}
                    val msg = "Connection error: ${e.message}"
                    AppLogger.error("VpnSvc", msg)
                    mutableError.value = msg
                    mutableConnectionState.value = ConnectionState.ERROR
                } finally {
                    // Skipped after a successful connect. On any other exit the engaged kill
                    // switch is released; a second release after the catch block is avoided by the
                    // isEngaged check inside releaseEngine.
                    if (releaseOnFailure && mutableConnectionState.value != ConnectionState.CONNECTED) {
                        releaseEngine(releaseOnFailure)
                    }
                }
    }
}
