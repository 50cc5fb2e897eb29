/*
 * Writes or clears the desktop SOCKS proxy by running each OS's command-line tool, picking one
 * branch through OsDetector: Windows, then macOS, and anything else is treated as GNOME. Every
 * command goes through run, which merges stderr into stdout, waits up to ten seconds, logs a
 * warning on a non-zero exit or an exception, and returns the output or "" so no failure reaches
 * the caller. enable builds one bypass list that all three branches use. disable only switches the
 * proxy off and leaves host, port and bypass values in place. On macOS both methods act on every
 * service that macServices returns.
 */
package llc.itdev.incy.platform

import java.util.concurrent.TimeUnit
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.ConfigBuilder

/**
 * Points the desktop's proxy at xray's SOCKS inbound: gsettings on Linux, the Internet Settings
 * registry key on Windows, networksetup on macOS.
 */
object ProxyManager {
    private const val REG_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"

    /**
     * A blank serverHost adds nothing to the bypass list, so the default leaves only the three
     * loopback entries.
     */
    fun enable(host: String = "127.0.0.1", port: Int = ConfigBuilder.SOCKS_PORT, serverHost: String = "") {
        val bypass = listOf("localhost", "127.0.0.0/8", "::1") + listOf(serverHost).filter { it.isNotBlank() }
        when {
            OsDetector.isWindows -> {
                run("reg", "add", REG_KEY, "/v", "ProxyServer", "/t", "REG_SZ", "/d", "socks=$host:$port", "/f")
                // Windows joins the entries with ";" and appends "<local>" as a final entry.
                run("reg", "add", REG_KEY, "/v", "ProxyOverride", "/t", "REG_SZ", "/d", (bypass + "<local>").joinToString(";"), "/f")
                // The enable flag is written last, after the server and override values are in
                // place.
                run("reg", "add", REG_KEY, "/v", "ProxyEnable", "/t", "REG_DWORD", "/d", "1", "/f")
            }
            OsDetector.isMac -> macServices().forEach { service ->
                run("networksetup", "-setsocksfirewallproxy", service, host, port.toString())
                run("networksetup", "-setproxybypassdomains", service, *bypass.toTypedArray())
            }
            else -> {
                run("gsettings", "set", "org.gnome.system.proxy.socks", "host", host)
                run("gsettings", "set", "org.gnome.system.proxy.socks", "port", port.toString())
                run("gsettings", "set", "org.gnome.system.proxy", "ignore-hosts",
                    bypass.joinToString(", ", "[", "]") { "'$it'" })
                run("gsettings", "set", "org.gnome.system.proxy", "mode", "manual")
            }
        }
        AppLogger.info("Proxy", "System proxy set to socks $host:$port")
    }

    fun disable() {
        when {
            // Only ProxyEnable is set to 0, so ProxyServer and ProxyOverride keep their last
            // values.
            OsDetector.isWindows -> run("reg", "add", REG_KEY, "/v", "ProxyEnable", "/t", "REG_DWORD", "/d", "0", "/f")
            OsDetector.isMac -> macServices().forEach { run("networksetup", "-setsocksfirewallproxystate", it, "off") }
            else -> run("gsettings", "set", "org.gnome.system.proxy", "mode", "none")
        }
    }

    /**
     * The first output line is a header and is dropped, and lines starting with "*" are skipped.
     * If the command fails, run returns "", which yields no services, so the macOS branch does
     * nothing.
     */
    private fun macServices(): List<String> =
        run("networksetup", "-listallnetworkservices").lines().drop(1)
            .filter { it.isNotBlank() && !it.startsWith("*") }

    private fun run(vararg cmd: String): String = try {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so this blocks until the process closes
        // its output, and the ten-second limit only applies after that.
        val out = p.inputStream.bufferedReader().readText()
        // On timeout the process is killed and its exit value is not checked, but whatever output
        // was read is still returned.
        if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroyForcibly()
        else if (p.exitValue() != 0) AppLogger.warn("Proxy", "${cmd.joinToString(" ")} failed: ${out.trim()}")
        out
    } catch (e: Exception) {
        AppLogger.warn("Proxy", "${cmd.first()} failed: ${e.message}")
        ""
    }
}
