/*
 * Abstracts listing the applications installed on the host as InstalledApp entries.
 */
package llc.itdev.incy.platform

interface InstalledAppsProvider {
    fun getInstalledApps(): List<InstalledApp>
}
