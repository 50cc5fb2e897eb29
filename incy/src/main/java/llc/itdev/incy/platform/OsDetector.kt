/*
 * Works out the host OS family, Windows major version and CPU architecture from JVM system
 * properties. Each is computed lazily, once per process. It finds the active physical network
 * interface by running shell commands: PowerShell and then netsh on Windows, and route on macOS.
 * It also reads the current Windows user's SID, which restrictWindowsPermissions uses to lock a
 * path down with icacls. Each subprocess's output is read to the end before waitFor is called with
 * a five-second limit.
 */
package llc.itdev.incy.platform

object OsDetector {
    /**
     * "win" is tested first, so "Windows 11" gives WINDOWS and "Mac OS X" gives MAC. Any other
     * name falls through to LINUX.
     */
    val current: OsType by lazy {
        val os = System.getProperty("os.name").lowercase()
        when {
            os.contains("win") -> OsType.WINDOWS
            os.contains("mac") || os.contains("darwin") -> OsType.MAC
            else -> OsType.LINUX
        }
    }

    val isWindows: Boolean get() = current == OsType.WINDOWS
    val isLinux: Boolean get() = current == OsType.LINUX
    val isMac: Boolean get() = current == OsType.MAC

    /**
     * Takes the digits before the first dot, so "10.0" gives 10 and "6.1" gives 6. An unparseable
     * value or a non-Windows host gives 0.
     */
    val windowsMajorVersion: Int by lazy {
        if (!isWindows) return@lazy 0
        val osVersion = System.getProperty("os.version", "0")
        osVersion.substringBefore(".").toIntOrNull() ?: 0
    }

    val isWindows10OrLater: Boolean get() = isWindows && windowsMajorVersion >= 10

    val arch: String by lazy {
        System.getProperty("os.arch", "").lowercase()
    }

    /**
     * Matches either name JVMs report for 64-bit ARM.
     */
    val isArm64: Boolean by lazy {
        arch == "aarch64" || arch == "arm64"
    }

    /**
     * Returns an interface name or null. On Linux it always returns null. On Windows it tries
     * three stages in turn.
     */
    fun detectActiveNetworkInterface(): String? {
        if (isMac) return detectMacNetworkInterface()
        if (!isWindows) return null
        // Diagnostic dump of all adapters; failures are ignored
        try {
            // ${'$'} puts a literal $ into the raw string, so PowerShell sees its own $_ pipeline
            // variable.
            val listCmd = """Get-NetAdapter -ErrorAction SilentlyContinue | Format-Table Name, InterfaceDescription, Status, MacAddress, InterfaceIndex, @{N='Physical';E={${'$'}_.HardwareInterface}} -AutoSize | Out-String -Width 300"""
            val listPb = ProcessBuilder("powershell", "-NoProfile", "-Command", listCmd)
                .redirectErrorStream(true)
            val listProcess = listPb.start()
            val listOutput = listProcess.inputStream.bufferedReader().readText().trim()
            // readText blocks until the stream closes, so the timeout only bounds the wait after
            // the output has ended.
            listProcess.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)
            System.err.println("[OsDetector] === All network adapters ===\n$listOutput\n=== End adapters ===")
        } catch (e: Exception) {
        }

        // Keeps physical adapters that are Up, excluding the names wwan99 and tun_incy. It sorts
        // them by InterfaceMetric and prints only the first name.
        val command = """Get-NetAdapter -Physical -ErrorAction SilentlyContinue | Where-Object { ${'$'}_.Status -eq 'Up' -and ${'$'}_.Name -ne 'wwan99' -and ${'$'}_.Name -ne 'tun_incy' } | Sort-Object -Property InterfaceMetric | Select-Object -First 1 -ExpandProperty Name"""
        try {
            val pb = ProcessBuilder("powershell", "-NoProfile", "-Command", command)
                .redirectErrorStream(true)
            val process = pb.start()
            val result = process.inputStream.bufferedReader().readText().trim()
            process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)
            // Since stderr is merged, text starting with "Get-NetAdapter" is treated as a
            // PowerShell error rather than an adapter name.
            if (result.isNotEmpty() && !result.startsWith("Get-NetAdapter")) {
                System.err.println("[OsDetector] Selected interface (Get-NetAdapter -Physical): '$result'")
                return result
            }
            System.err.println("[OsDetector] Get-NetAdapter -Physical returned empty/error: '$result'")
        } catch (e: Exception) {
            System.err.println("[OsDetector] Get-NetAdapter failed: ${e.message}, falling back to netsh")
        }

        try {
            val netshPb = ProcessBuilder("netsh", "interface", "ipv4", "show", "interfaces")
                .redirectErrorStream(true)
            val netshProcess = netshPb.start()
            val netshOutput = netshProcess.inputStream.bufferedReader().readText()
            netshProcess.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)
            for (line in netshOutput.lines()) {
                val trimmed = line.trim()
                if (trimmed.isEmpty()) continue
                // "connected" also matches "disconnected", which is why the next check excludes
                // those lines.
                if (!trimmed.contains("connected", true)) continue
                if (trimmed.contains("disconnected", true)) continue
                if (trimmed.contains("wwan99", true)) continue
                if (trimmed.contains(TunController.TUN_DEVICE, true)) continue
                if (trimmed.contains("Loopback", true)) continue
                // Columns: Idx, Met, MTU, State, then the interface name (may contain spaces)
                val parts = trimmed.split(Regex("\\s+"))
                // For example, "12 25 1500 connected Wi-Fi 2" splits into six parts. Dropping four
                // of them leaves "Wi-Fi 2". Header lines contain no "connected", so they are
                // skipped earlier.
                val name = parts.drop(4).joinToString(" ").trim()
                if (parts.size >= 5 && name.isNotEmpty()) {
                    // The exclusions are checked again against the extracted name alone.
                    if (!name.equals("wwan99", true) && !name.equals(TunController.TUN_DEVICE, true) && !name.contains("Loopback", true)) {
                        System.err.println("[OsDetector] Active interface (netsh fallback): $name")
                        return name
                    }
                }
            }
            System.err.println("[OsDetector] WARNING: No active interface found in netsh output:\n$netshOutput")
        } catch (e: Exception) {
            System.err.println("[OsDetector] WARNING: Interface detection failed: ${e.message}")
        }
        return null
    }

    private fun detectMacNetworkInterface(): String? {
        return try {
            val pb = ProcessBuilder("route", "get", "default")
                .redirectErrorStream(true)
            val process = pb.start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)
            for (line in output.lines()) {
                val trimmed = line.trim()
                // A line such as "interface: en0" yields "en0". utun and tun names are skipped, so
                // a tunnel holding the default route gives null.
                if (trimmed.startsWith("interface:")) {
                    val iface = trimmed.substringAfter("interface:").trim()
                    if (iface.isNotEmpty() && !iface.startsWith("utun") && !iface.startsWith("tun")) {
                        System.err.println("[OsDetector] Mac active interface: $iface")
                        return iface
                    }
                }
            }
            null
        } catch (e: Exception) {
            System.err.println("[OsDetector] Mac interface detection failed: ${e.message}")
            null
        }
    }

    /**
     * Runs PowerShell at most once. Only output beginning with "S-1-" is accepted, and anything
     * else gives null.
     */
    val currentUserSid: String? by lazy {
        if (!isWindows) return@lazy null
        try {
            val pb = ProcessBuilder(
                "powershell",
                "-NoProfile",
                "-Command",
                "([System.Security.Principal.WindowsIdentity]::GetCurrent()).User.Value"
            ).redirectErrorStream(true)
            val process = pb.start()
            val output = process.inputStream.bufferedReader().readText().trim()
            process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)
            if (output.startsWith("S-1-")) output else null
        } catch (e: Exception) {
            null
        }
    }

    fun restrictWindowsPermissions(path: String, inheritFlags: String = "") {
        if (!isWindows) return
        try {
            val sid = currentUserSid
            // A leading * tells icacls the principal is a SID. Without a SID it falls back to the
            // account name.
            val principal = if (sid != null) "*$sid" else System.getProperty("user.name")
            // For example, inheritFlags "(OI)(CI)" gives "*S-1-...:(OI)(CI)F", which is full
            // control.
            val grant = if (inheritFlags.isNotEmpty()) "$principal:${inheritFlags}F" else "$principal:F"
            // /inheritance:r drops inherited entries and /grant:r replaces explicit grants for
            // this principal. waitFor has no timeout here, and every failure is silently ignored.
            ProcessBuilder("icacls", path, "/inheritance:r", "/grant:r", grant)
                .redirectErrorStream(true)
                .start().waitFor()
        } catch (e: Exception) {}
    }
}
