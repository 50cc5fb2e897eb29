package llc.itdev.incy.platform

import java.io.File

object Elevation {
    /**
     * Windows: `net session` only succeeds for an administrator. Elsewhere: uid 0.
     */
    fun isElevated(): Boolean = try {
        val cmd = if (OsDetector.isWindows) listOf("net", "session") else listOf("id", "-u")
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText().trim()
        p.waitFor() == 0 && (OsDetector.isWindows || out == "0")
    } catch (_: Exception) {
        false
    }

    /**
     * The command put in front of a privileged helper call: nothing when already root, else the
     * first of pkexec, sudo and doas found; null when none is.
     */
    fun resolveLinuxEscalator(): List<String>? {
        if (isElevated()) return emptyList()
        val dirs = listOf("/usr/bin", "/bin", "/usr/sbin", "/sbin", "/usr/local/bin", "/run/wrappers/bin")
        fun find(name: String) = dirs.map { File(it, name) }.firstOrNull { it.canExecute() }
        find("pkexec")?.let { return listOf(it.absolutePath, "--disable-internal-agent") }
        find("sudo")?.let { return listOf(it.absolutePath) }
        find("doas")?.let { return listOf(it.absolutePath) }
        return null
    }
}
