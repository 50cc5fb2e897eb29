package llc.itdev.incy.service

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.platform.Elevation
import llc.itdev.incy.platform.Linux
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.PlatformPaths

object XrayHelper {

    private val configFile: File get() = File("/var/tmp/incy-xray/config.json")
    private val logFile: File get() = File("/var/tmp/incy-xray/xray.log")
    private val pidFile: File get() = File("/var/tmp/incy-xray/pid")

    @Volatile var tunName: String? = null
    @Volatile private var gateway: String? = null
    @Volatile private var interfaceName: String? = null
    @Volatile private var dnsServer: String? = null
    @Volatile private var extraRouteArgs: List<String> = emptyList()
    @Volatile var active: Boolean = false

    private val dnsServers = listOf("8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1", "9.9.9.9", "9.9.9.10")

    init {
        // Non-daemon, so the JVM waits for the routes, DNS and xray process to be torn down before
        // exiting.
        Runtime.getRuntime().addShutdownHook(Thread { cleanupOnShutdown() }.apply {
            isDaemon = false
            name = "incy-xray-cleanup"
        })
    }

    suspend fun runXray(
        configText: String,
        serverName: String,
        extraArgs: List<String> = emptyList(),
        attachTun: Boolean
    ): Result<String> = withContext(Dispatchers.IO) {
        val binary = findXrayBinary()
            ?: return@withContext Result.failure(IllegalStateException("Xray binary not found"))
        if (OsDetector.isMac) signBinary(binary)

        val workDir = configFile.parentFile!!
        workDir.mkdirs()
        copyGeoAssets(workDir)
        configFile.writeText(patchLogConfig(configText, workDir))

        val tun = tunName ?: Linux.TUN_DEVICE
        val cmd = if (OsDetector.isMac) {
            listOf("sudo", "-n", "/usr/local/bin/incy-helper", "start-xray-tun",
                binary.absolutePath, configFile.absolutePath, pidFile.absolutePath, logFile.absolutePath)
        } else {
            val helper = findHelperScript()
                ?: return@withContext Result.failure(IllegalStateException("Helper script not found"))
            val escalator = Elevation.resolveLinuxEscalator()
                ?: return@withContext Result.failure(IllegalStateException("No privilege escalator found"))
            escalator + listOf(helper.absolutePath, "start-xray-tun",
                binary.absolutePath, configFile.absolutePath, pidFile.absolutePath, logFile.absolutePath)
        }
        val started = runCommandAsync(cmd)
        if (started.isFailure) return@withContext started

        // State is stored only after the helper started successfully, so a failed start leaves the
        // previous values for cleanup() to use.
        tunName = tun
        gateway = getDefaultGateway()
        interfaceName = getDefaultInterface()
        // Holds the server's IP address, or null when the name is blank or does not resolve.
        dnsServer = resolveHost(serverName)
        extraRouteArgs = extraArgs
        active = true
        started
    }

    suspend fun runDnsRestore(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { cleanup() }
    }

    fun cleanup() {
        // On other systems this returns before the saved state below is cleared.
        if (!OsDetector.isMac && !OsDetector.isLinux) return
        try {
            if (OsDetector.isMac) {
                runCommand(listOf("sudo", "-n", "/usr/local/bin/incy-helper", "dns-restore"), 5L)
            } else if (OsDetector.isLinux) {
                val proc = findHelperScript()
                if (proc != null) {
                    runCommand(listOf("pkexec", "--disable-internal-agent", proc.absolutePath, "dns-restore",
                        *listOfNotNull(tunName).toTypedArray()), 5L)
                }
            }
            // Cleared once DNS restore has been attempted, even when the helper was not found.
            active = false

            val iface = interfaceName
            val gw = gateway
            val tun = tunName

            if (OsDetector.isMac) {
                if (tun != null && iface != null) {
                    runCommand(listOf(
                        "sudo", "-n", "/usr/local/bin/incy-helper", "route-cleanup",
                        tun, iface, gw ?: "", *extraRouteArgs.toTypedArray()
                    ), 5L)
                }
                runCommand(listOf("sudo", "-n", "/usr/local/bin/incy-helper", "stop-xray-tun", pidFile.absolutePath), 5L)
            } else if (OsDetector.isLinux) {
                // A missing helper script or escalator leaves the saved state untouched
                val proc = findHelperScript() ?: return
                val ep = Elevation.resolveLinuxEscalator() ?: return
                runCommand(ep + listOf(proc.absolutePath, "cleanup-routes",
                    tunName ?: Linux.TUN_DEVICE, "8888", "100"), 5L)
                runCommand(ep + listOf(proc.absolutePath, "stop-xray-tun", pidFile.absolutePath), 5L)
            }
        } catch (_: Throwable) {}
        // Reached after any exception above, so one failing step still resets the state.
        tunName = null
        gateway = null
        interfaceName = null
        dnsServer = null
        extraRouteArgs = emptyList<String>()
    }

    private suspend fun runCommandAsync(cmd: List<String>): Result<String> = withContext(Dispatchers.IO) {
        try {
            val pb = ProcessBuilder(cmd)
            if (OsDetector.isLinux) {
                // A fixed PATH lets the escalator and helper resolve from system directories,
                // whatever PATH the app inherited.
                pb.environment()["PATH"] = "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin"
            }
            val p = pb.redirectErrorStream(true).start()
            // Output is read only after exit. A non-zero exit becomes a failure carrying the
            // merged stdout/stderr text.
            if (!p.waitFor(5L, java.util.concurrent.TimeUnit.SECONDS)) {
                p.destroyForcibly()
                throw RuntimeException("Timeout: ${cmd.joinToString(" ")}")
            }
            val o = p.inputStream.reader(Charsets.UTF_8).readText().trim()
            if (p.exitValue() != 0) throw RuntimeException("Failed (exit=${p.exitValue()}): $o")
            Result.success(o)
        } catch (e: Exception) {
            AppLogger.warning("XrayHelper", "Command: ${cmd.joinToString(" ")} → ${e.message}")
            Result.failure(e)
        }
    }

    private fun findHelperScript(): File? {
        val f = File("/usr/lib/incy/incy-helper-linux.sh")
        if (f.exists()) return f
        val f2 = File(PlatformPaths.binDir, "incy-helper-linux.sh")
        if (f2.exists()) return f2
        return null
    }

    /**
     * Fire-and-forget: exit code and output are ignored, errors are swallowed, and a process past
     * the timeout is killed.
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

    private fun patchLogConfig(configText: String, workDir: File): String {
        return try {
            val d = org.json.JSONObject(configText)
            val l = d.optJSONObject("log") ?: org.json.JSONObject()
            val lev = l.optString("loglevel", "")
            // A missing, empty or "none" level becomes "warning", so the error log in workDir
            // (xray.log there, the same file as logFile) actually has content.
            if (lev == "none" || lev.isNullOrEmpty()) l.put("loglevel", "warning")
            l.put("error", File(workDir, "xray.log").absolutePath)
            l.put("access", "none")
            d.put("log", l)
            d.toString()
        } catch (_: Throwable) {
            configText
        }
    }

    private fun findSigningIdentity(): String? {
        return try {
            val p = ProcessBuilder("security", "find-identity", "-v", "-p", "codesigning")
                .redirectErrorStream(true).start()
            val output = p.inputStream.bufferedReader().readText()
            p.waitFor(3L, java.util.concurrent.TimeUnit.SECONDS)
            val lines = output.lines()
            // A "Developer ID Application" identity is preferred over "Apple Development".
            val devLine = lines.firstOrNull { it.contains("Developer ID Application", ignoreCase = true) }
                ?: lines.firstOrNull { it.contains("Apple Development", ignoreCase = true) }
            // Takes the 40-hex-digit identity hash from the chosen line, or null if none matches.
            devLine?.let { Regex("[0-9A-Fa-f]{40}").find(it)?.value }
        } catch (_: Throwable) { null }
    }

    private fun resolveHost(host: String?): String? {
        if (host.isNullOrBlank()) return null
        // Dotted-quad input skips DNS lookup. The pattern does not check octet ranges.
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

    private fun cleanupOnShutdown() {
        try {
            cleanup()
        } catch (_: Throwable) {}
    }

    private fun copyGeoAssets(workDir: File) {
        val source = File(PlatformPaths.geoAssetsPath)
        listOf("geoip.dat", "geosite.dat").forEach { name ->
            val src = File(source, name)
            val dst = File(workDir, name)
            if (src.exists()) {
                // Copies when the target is missing, differs in size or is older than the source.
                if (!dst.exists() || dst.length() != src.length() || dst.lastModified() < src.lastModified()) {
                    src.copyTo(dst, overwrite = true)
                }
            }
        }
    }

    private fun findXrayBinary(): File? {
        val arch = (System.getProperty("os.arch")?.lowercase() ?: "")
        // "arm" also matches "aarch64". Anything else is treated as x64.
        val isArm = arch.contains("aarch64") || arch.contains("arm")
        return when {
            OsDetector.isMac -> {
                // Search order: binDir/macos/<asset>, then binDir/<asset>, then binDir/xray.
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

    private fun signBinary(binary: File) {
        try {
            // "-" makes codesign sign ad hoc when no identity is found.
            val identity = findSigningIdentity() ?: "-"
            ProcessBuilder("codesign",
                "--force", "--sign", identity,
                "--options", "runtime", "--timestamp=none",
                binary.absolutePath
            ).redirectErrorStream(true).start().waitFor(15L, java.util.concurrent.TimeUnit.SECONDS)
        } catch (e: Throwable) {
            // A signing failure is only logged. runXray still tries to launch the binary.
            AppLogger.warning("XrayHelper", "codesign failed: ${e.message}")
        }
    }
}
