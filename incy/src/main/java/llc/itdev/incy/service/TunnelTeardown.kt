/*
 * Turns off the TUN tunnel by running helper commands through XrayHelper: restore DNS first, then
 * clean up routes and stop xray using the pid file, on Mac or Linux. It reads XrayHelper's shared
 * tunnel state and clears it at the end. Each command's failure is swallowed on its own, so later
 * steps still run and the result is always success.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.TunController

/**
 * Выключить TUN: восстановить DNS + сбросить маршруты + остановить xray.
 * Ошибки команд и исключения не пробрасываются: результат всегда успешный.
 */
internal suspend fun CoroutineScope.tunnelTeardown(): Result<Unit> {
    return try {
        val dnsRestoreArgs = if (OsDetector.isLinux) {
            val tun = XrayHelper.tunName
            if (tun != null) listOf("dns-restore", tun) else listOf("dns-restore")
        } else {
            listOf("dns-restore")
        }
        // Wrapped on its own so a failed restore still lets the tunnel be marked inactive and
        // cleaned up.
        runCatching { XrayHelper.runCommandAsync(dnsRestoreArgs) }

        XrayHelper.active = false

        if (OsDetector.isMac) {
            val serverIp = XrayHelper.serverIp
            val gatewayIp = XrayHelper.gateway
            val tun = XrayHelper.tunName
            // Route cleanup needs both the device and the server address; if either is missing it
            // is skipped, but xray is still stopped.
            if (tun != null && serverIp != null) {
                val args = mutableListOf("route-cleanup", tun, serverIp, gatewayIp ?: "")
                args.addAll(XrayHelper.extraRouteArgs)
                runCatching { XrayHelper.runCommandAsync(args) }
            }
            runCatching { XrayHelper.runCommandAsync(listOf("stop-xray-tun", XrayHelper.pidFile.absolutePath)) }
        } else if (OsDetector.isLinux) {
            // Uses TunController's default device when no name was recorded.
            val tunName = XrayHelper.tunName ?: TunController.TUN_DEVICE
            runCatching { XrayHelper.runCommandAsync(listOf("cleanup-routes", tunName, "8888", "100")) }
            runCatching { XrayHelper.runCommandAsync(listOf("stop-xray-tun", XrayHelper.pidFile.absolutePath)) }
        }

        // Only reached on the normal path; if an exception jumps to the catch, tunName keeps its
        // value.
        XrayHelper.tunName = null
        Result.success(Unit)
    } catch (_: Exception) {
        Result.success(Unit)
    }
}
