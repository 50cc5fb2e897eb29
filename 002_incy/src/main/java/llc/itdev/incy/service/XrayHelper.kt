package llc.itdev.incy.service

import java.io.File
import kotlinx.coroutines.CoroutineScope
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.TunController

object XrayHelper {

    class XrayTunnelStart(
        private val config: String,
        private val serverName: String,
        private val extraRoutes: List<String>,
        private val dnsEnabled: Boolean,
    ) {
        suspend operator fun invoke(
            scope: CoroutineScope
        ): Result<String> {
            return try {
                if (OsDetector.isMac()) {
                    // Root is checked before any file is written, so a refused privilege check
                    // leaves the temp directory untouched.
                    PrivilegedHelper.ensureRoot().exceptionOrNull()?.let { return Result.failure(it) }
                }

                val tmpDir = File("/var/tmp/incy-xray")
                tmpDir.mkdirs()
                val tmpGeo = File(tmpDir, "geo")
                tmpGeo.mkdirs()

                // Write the patched xray config
                val configContent = patchLogConfig(config, tmpDir)
                configFile.writeText(configContent)

                // Clean old pid and truncate log
                pidFile.delete()
                // The log is emptied so the tail quoted in the no-device error only holds output
                // from this start.
                logFile.writeText("")

                // Copy geo data into the geo directory
                copyGeoAssets(tmpGeo)

                val xrayBin = findXrayBinary()
                    ?: return Result.failure(Exception("xray binary not found"))
                xrayBin.setExecutable(true, false)
                if (OsDetector.isMac()) signBinary(xrayBin)

                // Resolve server and derive network info before building args
                val serverIp = resolveHost(serverName)
                lastServerIp = serverIp
                val gateway = if (OsDetector.isMac()) getDefaultGateway() else null
                val defaultIface = if (OsDetector.isMac()) getDefaultInterface() else null
                lastGateway = gateway
                lastInterface = defaultIface

                val dnsServers = getDnsServers()
                lastExtraRouteArgs = (dnsServers + extraRoutes).distinct()

                val args = mutableListOf(
                    "start-xray-tun",
                    xrayBin.absolutePath,
                    configFile.absolutePath,
                    pidFile.absolutePath,
                    logFile.absolutePath,
                    File(tmpDir, "geo").absolutePath
                )
                if (OsDetector.isLinux()) args.add(TunController.TUN_DEVICE)

                val toolOutput = runCommandAsync(args).getOrElse { return Result.failure(it) }

                // Pick the first non-numeric helper output line that names a tun device.
                val chosenTun = if (OsDetector.isLinux()) TunController.TUN_DEVICE else null
                // All-digit lines are skipped so they are never taken as a device name; the first
                // line matching a tun prefix wins.
                val selectedTun = toolOutput.lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !it.all { c -> c.isDigit() } }
                    .firstOrNull {
                        it == chosenTun || it.startsWith("utun") || it.startsWith("tun") || it.startsWith("wwan")
                    }
                    ?: run {
                        // Only the first 200 characters of stdout and the last 500 of the log go
                        // into the error message.
                        val outText = toolOutput.take(200)
                        val logText = if (logFile.exists()) logFile.readText().takeLast(500) else ""
                        return Result.failure(Exception(
                            "helper start-xray-tun: no tun device reported. helper stdout: '$outText'. log: $logText"
                        ))
                    }
                lastTunName = selectedTun
                Log.info("XrayHelper",
                    "xray TUN attached to $selectedTun (gw=$gateway phys=$defaultIface server=$serverIp)")

                // Set up kernel routes through the tun device; stop xray if that fails.
                if (OsDetector.isMac() && !gateway.isNullOrBlank()) {
                    // A null server IP is passed as an empty argument. On macOS a blank gateway
                    // skips route setup entirely.
                    val routeSetupArgs = mutableListOf("route-setup", serverIp ?: "", gateway, selectedTun)
                    routeSetupArgs.addAll(lastExtraRouteArgs)
                    val result = runCommandAsync(routeSetupArgs)
                    result.exceptionOrNull()?.let { e ->
                        runCatching { runCommandAsync(listOf("stop-xray-tun", pidFile.absolutePath)) }
                        return Result.failure(e)
                    }
                } else if (OsDetector.isLinux()) {
                    val r = runCommandAsync(listOf("setup-routes", selectedTun, "8888", "100"))
                    r.exceptionOrNull()?.let { e ->
                        runCatching { runCommandAsync(listOf("stop-xray-tun", pidFile.absolutePath)) }
                        return Result.failure(e)
                    }
                }

                // DNS: point the system resolver at 198.18.0.2
                if (dnsEnabled) {
                    val dnsArgs = if (OsDetector.isLinux()) listOf("dns-set", selectedTun, "198.18.0.2") else listOf("dns-set", "198.18.0.2")
                    // A failed DNS change is only logged and does not fail the start. The override
                    // flag is set only on success.
                    val dnsResult = runCatching { runCommandAsync(dnsArgs) }
                    if (dnsResult.isSuccess) isDnsOverridden = true
                    dnsResult.exceptionOrNull()?.let { Log.warn("XrayHelper", "dns-set failed: ${it.message}") }
                }

                Result.success(selectedTun)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }
}
