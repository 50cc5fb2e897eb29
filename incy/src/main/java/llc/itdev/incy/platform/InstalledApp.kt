/*
 * An application found on this machine: its name and filesystem path.
 */
package llc.itdev.incy.platform

data class InstalledApp(val name: String, val path: String)
