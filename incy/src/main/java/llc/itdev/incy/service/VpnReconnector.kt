/*
 * Restarts the VPN on a new config: it stops status polling, tears down the running xray,
 * publishes CONNECTING, then re-engages the kill switch, starts xray and applies the routing for
 * the chosen mode. All shared state lives in VpnManager's mutable flows, which run() writes in a
 * fixed order: config, state and error first, then state and a start timestamp on success. Each
 * failure path sets an error message and ERROR and returns early, stopping xray first on the paths
 * after it has been started.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.KillSwitch
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.ProxyManager

/**
 * Sequence that tears down the running xray instance and brings the
 * connection back up on the new config.
 */
class VpnReconnector(
    private val config: VLESSConfig,
    private val killSwitch: Boolean,
    private val allowLan: Boolean,
    private val bypassList: List<String>,
    private val configJson: String,
    private val useHelper: Boolean,
    private val captureDns: Boolean,
    private val mode: ConnectionMode,
    private val strictMode: Boolean,
    private val serverAddress: String,
    private val tunAddress: String,
    private val socksAddress: String,
    private val dnsAddress: String
) {
    suspend fun run() {
        // Polling restarts only after CONNECTED, so on any early return it stays stopped.
        VpnManager.stopPolling()
        // Tear down the current xray before the new connection comes up.
        if (XrayHelper.tunName != null) {
            XrayHelper.runCleanup()
        } else {
            VpnManager.xrayProcess.stop()
        }
        // A fixed 300 ms pause separates teardown from the new start.
        delay(300)

        // The new config is published before any start attempt, so after a failure VpnManager
        // holds the new config alongside ERROR.
        VpnManager.mutableConfig.value = config
        VpnManager.mutableConnectionState.value = ConnectionState.CONNECTING
        VpnManager.mutableError.value = null

        // Re-engage the kill switch for the new server.
        if (killSwitch) {
            // The host is resolved to an address before engaging, and that address goes to the
            // kill switch with the new port, the LAN flag and the bypass list. A failure here
            // returns before xray starts, and because it is outside the try block an exception
            // from resolution propagates to the caller.
            val serverIp = VpnManager.resolveHostAddress(config.address)
            val result = KillSwitch.engage(serverIp, config.port, allowLan, bypassList)
            if (result.isFailure) {
                val msg = "Kill switch engage failed on reconnect: ${result.exceptionOrNull()?.message}"
                AppLogger.error("VpnSvc", msg)
                VpnManager.mutableError.value = msg
                VpnManager.mutableConnectionState.value = ConnectionState.ERROR
                return
            }
        }

        try {
            if (!useHelper) {
                // Heal any stale WinTun DNS capture before starting the new xray.
                if (mode == ConnectionMode.TUN && OsDetector.isWindows) {
                    (VpnManager.tunnelManager as? WinTunDnsController)?.restoreStaleCapture()
                }
                // Start xray locally
                val xrayResult = VpnManager.xrayProcess.start(configJson)
                if (xrayResult.isFailure) {
                    val msg = "Failed to start xray: ${xrayResult.exceptionOrNull()?.message}"
                    VpnManager.mutableError.value = msg
                    VpnManager.mutableConnectionState.value = ConnectionState.ERROR
                    return
                }
            } else {
                // Start xray through the helper with stored config
                val xrayResult = XrayHelper.XrayTunnelStart(configJson, config.address, bypassList, dnsEnabled = captureDns)(VpnManager.scope)
                if (xrayResult.isFailure) {
                    VpnManager.mutableError.value = "Failed to restart xray helper: ${VpnManager.explainError(xrayResult.exceptionOrNull()?.message)}"
                    VpnManager.mutableConnectionState.value = ConnectionState.ERROR
                    return
                }
            }

            // Both start paths wait on the same SOCKS5 readiness check; cleanup then follows
            // useHelper, whereas teardown at the top chose by tunName.
            val socks5Ready = VpnManager.xrayProcess.waitForSocks5()
            if (!socks5Ready) {
                if (useHelper) {
                    XrayHelper.runCleanup()
                } else {
                    VpnManager.xrayProcess.stop()
                }
                VpnManager.mutableError.value = "xray SOCKS5 proxy not responding on port 10808"
                VpnManager.mutableConnectionState.value = ConnectionState.ERROR
                return
            }

            when (mode) {
                ConnectionMode.TUN -> {
                    // The system proxy is turned off and a 500 ms pause passes before the tunnel
                    // starts.
                    ProxyManager.disable()
                    kotlinx.coroutines.delay(500)
                    // Bounded TUN setup.
                    val tunResult = withTimeoutOrNull(60_000L) {
                        VpnManager.tunnelManager.start(ConfigBuilder.SOCKS_PORT, serverAddress, false, "warning", null, null, "ipv4")
                    }
                    // A null result means the 60 s bound expired, which is distinct from a Result
                    // that reports failure; both stop xray before setting ERROR.
                    if (tunResult == null) {
                        if (useHelper) {
                            XrayHelper.runCleanup()
                        } else {
                            VpnManager.xrayProcess.stop()
                        }
                        VpnManager.mutableError.value = "TUN setup timed out (60s)"
                        VpnManager.mutableConnectionState.value = ConnectionState.ERROR
                        return
                    }
                    if (tunResult.isFailure) {
                        if (useHelper) {
                            XrayHelper.runCleanup()
                        } else {
                            VpnManager.xrayProcess.stop()
                        }
                        VpnManager.mutableError.value = "Failed to start TUN: ${tunResult.exceptionOrNull()?.message}"
                        VpnManager.mutableConnectionState.value = ConnectionState.ERROR
                        return
                    }
                    // On Windows, point system DNS at 198.18.0.2 inside the tunnel.
                    if (captureDns && OsDetector.isWindows) {
                        // A DNS capture failure is only logged, and the connection still becomes
                        // CONNECTED.
                        try {
                            (VpnManager.tunnelManager as? WinTunDnsController)
                                ?.captureSystemDns("198.18.0.2")
                        } catch (e: Throwable) {
                            AppLogger.warn("VpnSvc", "captureSystemDns failed: ${e.message}")
                        }
                    }
                }
                ConnectionMode.SYSTEM_PROXY -> {
                    VpnManager.tunnelManager.stop()
                    // The proxy is enabled with VpnManager.lastServerHost, not config.address.
                    ProxyManager.enable(serverHost = VpnManager.lastServerHost)
                }
                ConnectionMode.PROXY_ONLY -> {
                    VpnManager.tunnelManager.stop()
                    // In this mode neither the tunnel nor the system proxy stays active.
                    ProxyManager.disable()
                }
            }

            VpnManager.mutableConnectionState.value = ConnectionState.CONNECTED
            // This stores a start time in milliseconds, not an elapsed duration.
            VpnManager.mutableDuration.value = System.currentTimeMillis()
            VpnManager.startPolling()
        } catch (e: Exception) {
            // This handler only records the error; it neither stops xray nor releases the kill
            // switch.
            VpnManager.mutableError.value = "Reconnection error: ${e.message}"
            VpnManager.mutableConnectionState.value = ConnectionState.ERROR
        }
    }
}
