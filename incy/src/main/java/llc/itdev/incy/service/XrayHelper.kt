/*
 * Starts and stops an xray TUN tunnel on macOS and Linux by preparing a work directory under
 * /var/tmp/incy-xray, locating the xray binary, and calling a root helper for starting xray,
 * setting routes, changing DNS and stopping. On macOS the helper is the installed incy-helper run
 * through sudo -n; on Linux it is a helper script run through an escalator from Elevation.
 * XrayTunnelStart records the server IP, gateway, interface, tun name and route list in this
 * object's volatile fields. cleanup reads those same fields to restore DNS, remove routes and stop
 * xray, then clears them. cleanup also runs from a JVM shutdown hook that is registered when the
 * object is first initialized.
 */
package llc.itdev.incy.service

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.platform.Elevation
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.PlatformPaths
import llc.itdev.incy.platform.TunController

object XrayHelper {

    /**
     * Each access builds a fresh File in the same fixed directory that XrayTunnelStart creates
     * before it writes the config here.
     */
    private val configFile: File get() = File("/var/tmp/incy-xray/config.json")
    private val logFile: File get() = File("/var/tmp/incy-xray/xray.log")
    /**
     * The same path is passed to the helper's start-xray-tun and stop-xray-tun, so stopping relies
     * on the pid that starting wrote. It is deleted before each start.
     */
    internal val pidFile: File get() = File("/var/tmp/incy-xray/pid")

    /**
     * Set only after the helper reports a tun device. cleanup passes it to dns-restore and route
     * cleanup, and on Linux falls back to TunController.TUN_DEVICE when it is null.
     */
    @Volatile var tunName: String? = null
    @Volatile internal var gateway: String? = null
    @Volatile internal var interfaceName: String? = null
    @Volatile internal var serverIp: String? = null
    /**
     * Holds the DNS server list plus the caller's routes, deduplicated. On macOS, route-setup and
     * route-cleanup both receive this list, so both see the same routes.
     */
    @Volatile internal var extraRouteArgs: List<String> = emptyList()
    @Volatile var active: Boolean = false
    /**
     * Set to true only after dns-set succeeds.
     */
    @Volatile var isDnsOverridden: Boolean = false

    private val dnsServers = listOf("8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1", "9.9.9.9", "9.9.9.10")

    /**
     * Runs on first access to the object, so the hook is added once per JVM. The thread is
     * non-daemon, so it is not cut short as a daemon thread would be.
     */
    init {
        Runtime.getRuntime().addShutdownHook(Thread { cleanupOnShutdown() }.apply {
            isDaemon = false
            name = "incy-xray-cleanup"
        })
    }

    /**
     * Runs cleanup on the IO dispatcher and turns anything it throws into a failed Result.
     */
    suspend fun runCleanup(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { cleanup() }
    }

    /**
     * Order matters: DNS is restored first, then routes are removed and xray is stopped, and the
     * saved fields are cleared last. On any OS other than macOS or Linux it returns at once and
     * leaves the fields set.
     */
    fun cleanup() {
        if (!OsDetector.isMac && !OsDetector.isLinux) return
        try {
            if (OsDetector.isMac) {
                // -n makes sudo fail instead of prompting for a password. Each cleanup step is
                // limited to 5 seconds.
                runCommand(listOf("sudo", "-n", "/usr/local/bin/incy-helper", "dns-restore"), 5L)
            } else if (OsDetector.isLinux) {
                val helper = findHelperScript()
                val escalator = Elevation.resolveLinuxEscalator()
                if (helper != null && escalator != null) {
                    // The tun name is added as an extra argument only when it is known, so a null
                    // tunName sends just dns-restore.
                    runCommand(escalator + listOf(helper.absolutePath, "dns-restore",
                        *listOfNotNull(tunName).toTypedArray()), 5L)
                }
            }
            active = false

            // Takes one snapshot of the volatile fields so the null checks and the command see the
            // same values even if another thread changes them.
            val ip = serverIp
            val gw = gateway
            val tun = tunName

            if (OsDetector.isMac) {
                if (tun != null && ip != null) {
                    runCommand(listOf(
                        "sudo", "-n", "/usr/local/bin/incy-helper", "route-cleanup",
                        tun, ip, gw ?: "", *extraRouteArgs.toTypedArray()
                    ), 5L)
                }
                runCommand(listOf("sudo", "-n", "/usr/local/bin/incy-helper", "stop-xray-tun", pidFile.absolutePath), 5L)
            } else if (OsDetector.isLinux) {
                // A missing helper script or escalator leaves the saved state untouched
                val helper = findHelperScript() ?: return
                val escalator = Elevation.resolveLinuxEscalator() ?: return
                runCommand(escalator + listOf(helper.absolutePath, "cleanup-routes",
                    tunName ?: TunController.TUN_DEVICE, "8888", "100"), 5L)
                runCommand(escalator + listOf(helper.absolutePath, "stop-xray-tun", pidFile.absolutePath), 5L)
            }
        } catch (_: Throwable) {}
        // These resets run after the catch, so a command that throws still leaves the state
        // cleared. Only the Linux early returns above skip them.
        tunName = null
        gateway = null
        interfaceName = null
        serverIp = null
        extraRouteArgs = emptyList<String>()
    }

    /**
     * Runs a helper sub-command as root: macOS through sudo and the installed helper, Linux through
     * the escalator and the helper script.
     */
    internal suspend fun runCommandAsync(args: List<String>): Result<String> = withContext(Dispatchers.IO) {
        // A missing helper or escalator becomes a failed Result before any process is started.
        val cmd = try {
            if (OsDetector.isMac) {
                listOf("sudo", "-n", "/usr/local/bin/incy-helper") + args
            } else {
                val helper = findHelperScript() ?: throw IllegalStateException("Helper script not found")
                val escalator = Elevation.resolveLinuxEscalator()
                    ?: throw IllegalStateException("No privilege escalator found")
                escalator + listOf(helper.absolutePath) + args
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
        try {
            val pb = ProcessBuilder(cmd)
            if (OsDetector.isLinux) {
                // Fixes PATH on Linux so the escalator and the helper look up tools only in these
                // directories.
                pb.environment()["PATH"] = "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin"
            }
            val p = pb.redirectErrorStream(true).start()
            // Gives the helper 5 seconds. A helper that does not finish is killed, and the failure
            // message includes the full command.
            if (!p.waitFor(5L, java.util.concurrent.TimeUnit.SECONDS)) {
                p.destroyForcibly()
                throw RuntimeException("Timeout: ${cmd.joinToString(" ")}")
            }
            val o = p.inputStream.reader(Charsets.UTF_8).readText().trim()
            // stderr is merged into the output, so a non-zero exit reports whatever the helper
            // printed. On success the trimmed text is returned, and XrayTunnelStart parses it for
            // the tun name.
            if (p.exitValue() != 0) throw RuntimeException("Failed (exit=${p.exitValue()}): $o")
            Result.success(o)
        } catch (e: Exception) {
            AppLogger.warn("XrayHelper", "Command: ${cmd.joinToString(" ")} → ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Checks the system install path first, then the app's bin directory. Returns null when
     * neither file exists.
     */
    private fun findHelperScript(): File? {
        val f = File("/usr/lib/incy/incy-helper-linux.sh")
        if (f.exists()) return f
        val f2 = File(PlatformPaths.binDir, "incy-helper-linux.sh")
        if (f2.exists()) return f2
        return null
    }

    /**
     * Used only by cleanup: the output is never read, the exit code is ignored and every error is
     * swallowed, so one failing step does not stop the next.
     */
    private fun runCommand(cmd: List<String>, timeoutSeconds: Long) {
        try {
            val pb = ProcessBuilder(cmd)
            if (OsDetector.isLinux) {
                pb.environment()["PATH"] = "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin"
            }
            val p = pb.redirectErrorStream(true).start()
            if (!p.waitFor(timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS)) {
                p.destroyForcibly()
            }
        } catch (_: Throwable) {}
    }

    /**
     * Example: {"log":{"loglevel":"none"}} becomes loglevel "warning", error set to
     * workDir/xray.log, and access "none". Any other explicit level is kept. Text that is not
     * valid JSON is returned unchanged.
     */
    private fun patchLogConfig(configText: String, workDir: File): String {
        return try {
            val root = org.json.JSONObject(configText)
            val log = root.optJSONObject("log") ?: org.json.JSONObject()
            val level = log.optString("loglevel", "")
            if (level == "none" || level.isEmpty()) log.put("loglevel", "warning")
            log.put("error", File(workDir, "xray.log").absolutePath)
            log.put("access", "none")
            root.put("log", log)
            root.toString()
        } catch (_: Throwable) {
            configText
        }
    }

    /**
     * Prefers a "Developer ID Application" identity over "Apple Development" and takes the
     * 40-hex-digit hash from that line. Returns null when neither is present or the command fails.
     */
    private fun findSigningIdentity(): String? {
        return try {
            val p = ProcessBuilder("security", "find-identity", "-v", "-p", "codesigning")
                .redirectErrorStream(true).start()
            val output = p.inputStream.bufferedReader().readText()
            p.waitFor(3L, java.util.concurrent.TimeUnit.SECONDS)
            val lines = output.lines()
            val devLine = lines.firstOrNull { it.contains("Developer ID Application", ignoreCase = true) }
                ?: lines.firstOrNull { it.contains("Apple Development", ignoreCase = true) }
            devLine?.let { Regex("[0-9A-Fa-f]{40}").find(it)?.value }
        } catch (_: Throwable) { null }
    }

    private fun resolveHost(host: String?): String? {
        if (host.isNullOrBlank()) return null
        if (host.matches(Regex("""\d+\.\d+\.\d+\.\d+"""))) return host
        return try {
            java.net.InetAddress.getByName(host).hostAddress
        } catch (_: Exception) { null }
    }

    private fun getDefaultGateway(): String? {
        return try {
            val p = ProcessBuilder("route", "-n", "get", "default")
                .redirectErrorStream(true).start()
            p.waitFor(3L, java.util.concurrent.TimeUnit.SECONDS)
            p.inputStream.bufferedReader().readText().lines()
                .firstOrNull { it.trim().startsWith("gateway:") }
                ?.substringAfter(":")?.trim()
        } catch (_: Exception) { null }
    }

    /**
     * A utun interface, a blank value, a missing line or any error all fall back to "en0", so the
     * tunnel's own device is not recorded as the physical interface.
     */
    private fun getDefaultInterface(): String {
        return try {
            val p = ProcessBuilder("route", "-n", "get", "default")
                .redirectErrorStream(true).start()
            p.waitFor(3L, java.util.concurrent.TimeUnit.SECONDS)
            p.inputStream.bufferedReader().readText().lines()
                .firstOrNull { it.trim().startsWith("interface:") }
                ?.substringAfter(":")?.trim()
                ?.takeIf { it.isNotBlank() && !it.startsWith("utun") }
                ?: "en0"
        } catch (_: Exception) { "en0" }
    }

    /**
     * The extra catch keeps the shutdown-hook thread from throwing.
     */
    private fun cleanupOnShutdown() {
        try {
            cleanup()
        } catch (_: Throwable) {}
    }

    /**
     * Copies geoip.dat and geosite.dat only when the target is missing, differs in size or is
     * older. A missing source file is skipped without error, while copy errors reach the caller.
     */
    private fun copyGeoAssets(workDir: File) {
        val source = File(PlatformPaths.geoAssetsPath)
        listOf("geoip.dat", "geosite.dat").forEach { name ->
            val src = File(source, name)
            val dst = File(workDir, name)
            if (src.exists()) {
                if (!dst.exists() || dst.length() != src.length() || dst.lastModified() < src.lastModified()) {
                    src.copyTo(dst, overwrite = true)
                }
            }
        }
    }

    /**
     * Any os.arch containing "arm" or "aarch64" counts as ARM. Each OS tries its arch-specific
     * file first and then falls back to a plain "xray" in binDir.
     */
    private fun findXrayBinary(): File? {
        val arch = (System.getProperty("os.arch")?.lowercase() ?: "")
        val isArm = arch.contains("aarch64") || arch.contains("arm")
        return when {
            OsDetector.isMac -> {
                val assetName = if (isArm) "xray" else "xray-x64"
                val f = File(File(PlatformPaths.binDir, "macos"), assetName)
                if (f.exists()) f
                else File(PlatformPaths.binDir, assetName).takeIf { it.exists() }
                    ?: File(PlatformPaths.binDir, "xray").takeIf { it.exists() }
            }
            OsDetector.isLinux -> {
                val subdir = if (isArm) "linux-arm64" else "linux-x64"
                File(File(PlatformPaths.binDir, subdir), "xray").takeIf { it.exists() }
                    ?: File(PlatformPaths.binDir, "xray").takeIf { it.exists() }
            }
            else -> File(PlatformPaths.binDir, "xray").takeIf { it.exists() }
        }
    }

    /**
     * "-" asks codesign for an ad-hoc signature when no identity is found. The exit code is not
     * checked, and the wait lasts at most 15 seconds.
     */
    private fun signBinary(binary: File) {
        try {
            val identity = findSigningIdentity() ?: "-"
            ProcessBuilder("codesign",
                "--force", "--sign", identity,
                "--options", "runtime", "--timestamp=none",
                binary.absolutePath
            ).redirectErrorStream(true).start().waitFor(15L, java.util.concurrent.TimeUnit.SECONDS)
        } catch (e: Throwable) {
            // A signing failure is only logged. The helper still tries to launch the binary.
            AppLogger.warn("XrayHelper", "codesign failed: ${e.message}")
        }
    }

    /**
     * Holds one start request. invoke returns the tun device name on success, and every error
     * comes back as a failed Result.
     */
    class XrayTunnelStart(
        private val configJson: String,
        private val serverAddress: String,
        private val extraRoutes: List<String>,
        private val dnsEnabled: Boolean,
    ) {
        suspend operator fun invoke(
            scope: CoroutineScope
        ): Result<String> {
            return try {
                if (OsDetector.isMac) {
                    // On macOS the privileged helper must be ready before any file is written. Its
                    // failure is returned unchanged.
                    PrivilegedHelper.ensureRoot().exceptionOrNull()?.let { return Result.failure(it) }
                }

                val tmpDir = File("/var/tmp/incy-xray")
                tmpDir.mkdirs()
                val tmpGeo = File(tmpDir, "geo")
                tmpGeo.mkdirs()

                // Write the patched xray config
                val configContent = patchLogConfig(configJson, tmpDir)
                configFile.writeText(configContent)

                // Clean old pid and truncate log
                pidFile.delete()
                // Truncating the log means the failure message below shows only this run's xray
                // output.
                logFile.writeText("")

                // Copy geo data into the geo directory
                copyGeoAssets(tmpGeo)

                val xrayBin = findXrayBinary()
                    ?: return Result.failure(Exception("xray binary not found"))
                // Makes the binary executable for all users, not only the owner.
                xrayBin.setExecutable(true, false)
                if (OsDetector.isMac) signBinary(xrayBin)

                // Resolve server and derive network info before building args
                val serverIp = resolveHost(serverAddress)
                // Saved before xray starts, so cleanup can still remove routes for this server if
                // a later step fails.
                XrayHelper.serverIp = serverIp
                val gateway = if (OsDetector.isMac) getDefaultGateway() else null
                val defaultIface = if (OsDetector.isMac) getDefaultInterface() else null
                XrayHelper.gateway = gateway
                interfaceName = defaultIface

                extraRouteArgs = (dnsServers + extraRoutes).distinct()

                val args = mutableListOf(
                    "start-xray-tun",
                    xrayBin.absolutePath,
                    configFile.absolutePath,
                    pidFile.absolutePath,
                    logFile.absolutePath,
                    tmpGeo.absolutePath
                )
                // Linux also passes the device name the helper should create.
                if (OsDetector.isLinux) args.add(TunController.TUN_DEVICE)

                val toolOutput = runCommandAsync(args).getOrElse { return Result.failure(it) }

                // Pick the first non-numeric helper output line that names a tun device.
                val chosenTun = if (OsDetector.isLinux) TunController.TUN_DEVICE else null
                // Example: output "12345\nutun4" gives "utun4", since the all-digit line is
                // dropped. On Linux a line equal to TUN_DEVICE also matches. If no line matches,
                // the failure includes the first 200 characters of output and the last 500 of the
                // log.
                val selectedTun = toolOutput.lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !it.all { c -> c.isDigit() } }
                    .firstOrNull {
                        it == chosenTun || it.startsWith("utun") || it.startsWith("tun") || it.startsWith("wwan")
                    }
                    ?: run {
                        val outText = toolOutput.take(200)
                        val logText = if (logFile.exists()) logFile.readText().takeLast(500) else ""
                        return Result.failure(Exception(
                            "helper start-xray-tun: no tun device reported. helper stdout: '$outText'. log: $logText"
                        ))
                    }
                tunName = selectedTun
                AppLogger.info("XrayHelper",
                    "xray TUN attached to $selectedTun (gw=$gateway phys=$defaultIface server=$serverIp)")

                // Set up kernel routes through the tun device; stop xray if that fails.
                if (OsDetector.isMac && !gateway.isNullOrBlank()) {
                    // Routes are set on macOS only when a default gateway was found. A missing
                    // server IP is sent as an empty argument.
                    val routeSetupArgs = mutableListOf("route-setup", serverIp ?: "", gateway, selectedTun)
                    routeSetupArgs.addAll(extraRouteArgs)
                    val result = runCommandAsync(routeSetupArgs)
                    // If route setup fails, xray is stopped through the helper and the route error
                    // is returned. Any error from the stop call is ignored.
                    result.exceptionOrNull()?.let { e ->
                        runCatching { runCommandAsync(listOf("stop-xray-tun", pidFile.absolutePath)) }
                        return Result.failure(e)
                    }
                } else if (OsDetector.isLinux) {
                    // Uses the same numbers that cleanup later passes to cleanup-routes.
                    val r = runCommandAsync(listOf("setup-routes", selectedTun, "8888", "100"))
                    r.exceptionOrNull()?.let { e ->
                        runCatching { runCommandAsync(listOf("stop-xray-tun", pidFile.absolutePath)) }
                        return Result.failure(e)
                    }
                }

                // DNS: point the system resolver at 198.18.0.2
                if (dnsEnabled) {
                    // Only the Linux helper receives the tun name. A DNS failure is only logged,
                    // and the tunnel is still reported as started.
                    val dnsArgs = if (OsDetector.isLinux) listOf("dns-set", selectedTun, "198.18.0.2") else listOf("dns-set", "198.18.0.2")
                    val dnsResult = runCommandAsync(dnsArgs)
                    if (dnsResult.isSuccess) isDnsOverridden = true
                    dnsResult.exceptionOrNull()?.let { AppLogger.warn("XrayHelper", "dns-set failed: ${it.message}") }
                }

                Result.success(selectedTun)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }
}
