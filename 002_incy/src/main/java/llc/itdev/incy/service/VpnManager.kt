package llc.itdev.incy.service

import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.KillSwitch
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.ProxyManager

object VpnManager {

    /**
     * Releases the kill switch if release is requested and it is engaged.
     * Errors during release are ignored.
     */
    private fun releaseEngine(release: Boolean) {
        try {
            if (release && KillSwitch.isEngaged) KillSwitch.release()
        } catch (_: Exception) {}
    }

    /**
     * Runs the start sequence in order: xray, the SOCKS5 listener, then mode setup. Each failure
     * sets error and state and returns early, except the elevation case. Since the finally block
     * still runs on those returns, release on failure stays in one place.
     */
    private suspend fun connectRoutine(
        useXrayHelper: Boolean,
        configPath: String,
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
                        // xrayStats.
                        val result = XrayHelper.runXray(configPath, config.server, captureSystemDns = captureDns)
                        result.fold(
                            onSuccess = { tun ->
                                AppLogger.debug("VpnSvc", "Step 1: helper attached TUN $tun")
                            },
                            onFailure = { e ->
                                XrayHelper.cleanup()
                                val msg = "Failed to start xray helper: ${explainError(e.message)}"
                                AppLogger.error("VpnSvc", msg)
                                error.value = msg
                                state.value = ConnectionState.ERROR
                                return
                            },
                        )
                    } else {
                        if (connectionMode == ConnectionMode.TUN && OsDetector.isWindows) {
                            // A DNS capture left over from an earlier TUN session is undone before
                            // the in-process xray starts.
                            WinTunDnsController.restoreStaleCapture()
                        }
                        AppLogger.debug("VpnSvc", "Step 1: Starting xray in-process via libincycore...")
                        xrayStats.start(configPath).onFailure { e ->
                            val msg = "Failed to start xray: ${e.message}"
                            AppLogger.error("VpnSvc", msg)
                            error.value = msg
                            state.value = ConnectionState.ERROR
                            return
                        }
                    }

                    // 2. Wait for the SOCKS5 listener
                    AppLogger.debug("VpnSvc", "Step 2: Waiting for xray SOCKS5 on :10808...")
                    val ready = xrayStats.waitForSocks5()
                    if (!ready) {
                        // Teardown matches how xray was started. The helper path restores DNS, and
                        // the in-process path stops xrayStats.
                        if (useXrayHelper) {
                            XrayHelper.runDnsRestore()
                        } else {
                            xrayStats.stop()
                        }
                        val msg = "Xray не ответил за 20 сек. Возможно, сервер использует медленный " +
                            "handshake (Reality / Hysteria / Tuic) или антивирус первый раз сканирует " +
                            "файлы приложения. Попробуйте ещё раз или выберите другой сервер."
                        AppLogger.error("VpnSvc", msg)
                        error.value = msg
                        state.value = ConnectionState.ERROR
                        return
                    }
                    AppLogger.debug("VpnSvc", "Step 2: xray ready")

                    // 3. Connection mode setup.
                    when (connectionMode) {
                        ConnectionMode.SYSTEM_PROXY -> {
                            AppLogger.debug("VpnSvc", "Step 3: Enabling system proxy...")
                            ProxyManager.enable(serverHost = lastServerHost)
                        }
                        ConnectionMode.PROXY_ONLY -> {
                            AppLogger.debug("VpnSvc", "Step 3: Proxy Only — nothing to do")
                        }
                        else -> {
                            AppLogger.debug("VpnSvc", "Step 3: Waiting for TUN + installing routes (timeout 60s)...")
                            // withTimeoutOrNull gives null on timeout and cancels TunSetupRoutine.
                            // A failed Result means setup ran and reported an error, so the two
                            // cases are handled apart.
                            val result = withTimeoutOrNull(60000L) {
                                TunSetupRoutine(
                                    config = config,
                                    tunEnabled = tunEnabled,
                                    tunName = tunName,
                                    proxyServer = proxyHost,
                                    tunAddress = tunAddress,
                                    dnsServer = dnsServer,
                                ).invoke()
                            }
                            when {
                                result == null -> {
                                    if (useXrayHelper) {
                                        XrayHelper.runDnsRestore()
                                    } else {
                                        xrayStats.stop()
                                    }
                                    val msg = "TUN setup timed out (60s)"
                                    AppLogger.error("VpnSvc", msg)
                                    error.value = msg
                                    state.value = ConnectionState.ERROR
                                    return
                                }
                                result.isFailure -> {
                                    val ex = result.exceptionOrNull()
                                    if (useXrayHelper) {
                                        XrayHelper.runDnsRestore()
                                    } else {
                                        xrayStats.stop()
                                    }
                                    // Error is cleared and state goes to DISCONNECTED, so the
                                    // missing-admin case is not shown as a connection error.
                                    if (ex is NotElevatedException) {
                                        // Not surfaced as ERROR; the elevation flag is set instead.
                                        AppLogger.warn("VpnSvc", "TUN needs admin — surfacing elevation flag")
                                        error.value = null
                                        state.value = ConnectionState.DISCONNECTED
                                        elevationRequired.value = true
                                        return
                                    }

                                    val msg = "Failed to start TUN: ${ex?.message}"
                                    AppLogger.error("VpnSvc", msg)
                                    error.value = msg
                                    state.value = ConnectionState.ERROR
                                    return
                                }
                            }
                            AppLogger.debug("VpnSvc", "Step 3: TUN started")
                            // Failures here are only logged; the connection proceeds.
                            if (captureDns && OsDetector.isWindows) {
                                // Throwable is caught so that any DNS capture problem cannot break
                                // a tunnel that is already working.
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
                    state.value = ConnectionState.CONNECTED
                    // Stores the start timestamp in milliseconds, not an elapsed time.
                    duration.value = System.currentTimeMillis()

                    // Polling begins only once CONNECTED is set.
                    startPolling()

                } catch (e: Exception) {
                    // Every teardown gets its own try, so one failure does not skip the rest. All
                    // paths are torn down because the failed step is not known.
                    try { XrayHelper.cleanup() } catch (_: Exception) {}
                    try { xrayStats.stop() } catch (_: Exception) {}
                    try { tunnelManager.stop() } catch (_: Exception) {}
                    try { if (KillSwitch.isEngaged) KillSwitch.release() } catch (_: Exception) {}
                    val msg = "Connection error: ${e.message}"
                    AppLogger.error("VpnSvc", msg)
                    error.value = msg
                    state.value = ConnectionState.ERROR
                } finally {
                    // Runs on every exit, early returns included. The engine is released only when
                    // the caller asked for it and the connection did not reach CONNECTED.
                    if (releaseOnFailure && state.value != ConnectionState.CONNECTED) {
                        releaseEngine(releaseOnFailure)
                    }
                }
    }
}
