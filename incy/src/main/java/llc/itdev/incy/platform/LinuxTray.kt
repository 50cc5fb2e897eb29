/*
 * Environment checks: a Wayland session, detected by either variable, and an executable python3 in
 * any PATH folder.
 */
package llc.itdev.incy.platform

import java.io.File

object LinuxTray {
    fun isWayland(): Boolean =
        System.getenv("XDG_SESSION_TYPE") == "wayland" || !System.getenv("WAYLAND_DISPLAY").isNullOrBlank()

    fun pythonAvailable(): Boolean =
        (System.getenv("PATH") ?: "").split(File.pathSeparator).any { File(it, "python3").canExecute() }
}
