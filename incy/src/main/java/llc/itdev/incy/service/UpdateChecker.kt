/*
 * Checks a JSON endpoint for a newer release and publishes its details for the UI. checkForUpdates
 * throttles calls to one every 12 hours and runs the network fetch on the IO dispatcher. The fetch
 * compares versions, then picks a download link for the current OS and CPU. All state lives in the
 * companion, so it is shared by every caller of the singleton instance. The UI clears a published
 * update either by consumePendingUpdate, which remembers its version, or by openDownloadPage.
 */
package llc.itdev.incy.service

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import llc.itdev.incy.platform.OsDetector

class UpdateChecker private constructor() {

    companion object {
        val instance = UpdateChecker()

        private val updateInfoState = MutableStateFlow<UpdateInfo?>(null)
        val updateInfoFlow: StateFlow<UpdateInfo?> = updateInfoState.asStateFlow()

        /**
         * Zero means the first check always proceeds. It is set only when an update URL is
         * configured.
         */
        private var lastCheckTime = 0L

        private var pendingVersion: String? = null
        /**
         * Moves the published version into pendingVersion and hides the update; later calls
         * overwrite pendingVersion, with null if nothing is published.
         */
        fun consumePendingUpdate() {
            pendingVersion = updateInfoState.value?.version
            updateInfoState.value = null
        }

        fun getPendingVersion(): String? = pendingVersion

        fun openDownloadPage() {
            // Does nothing when no update is published.
            val info = updateInfoState.value ?: return
            val url = info.downloadUrl
            try {
                java.awt.Desktop.getDesktop().browse(java.net.URI(url))
            } catch (_: Exception) {
                // browser launch failure is ignored
            }
            // Cleared even when the browser could not be launched.
            updateInfoState.value = null
        }

        /**
         * Read from the packaging property first, then the jar manifest, then the literal
         * fallback, and evaluated only once.
         */
        private val appVersion: String by lazy {
            System.getProperty("jpackage.app-version")
                ?: instance::class.java.getPackage()?.implementationVersion
                ?: "3.3.9"
        }
    }

    suspend fun checkForUpdates() {
        // 12 * 60 * 60 * 1000 = 43,200,000 ms, which fits in an Int.
        if (System.currentTimeMillis() - lastCheckTime < 12 * 60 * 60 * 1000) return

        withContext(Dispatchers.IO) {
            fetchUpdateInfo()
        }
    }

    /**
     * Reads the update JSON from the URL in the system property incy.update.url; no URL, no check.
     * A newer version with a download for this OS and architecture is published on updateInfoFlow.
     */
    private fun fetchUpdateInfo() {
        val url = System.getProperty("incy.update.url")?.takeIf { it.isNotBlank() } ?: return
        // Stamped before the request, so a failed or non-newer check still delays the next one by
        // 12 hours.
        lastCheckTime = System.currentTimeMillis()
        try {
            val connection = java.net.URI(url).toURL().openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (connection.responseCode !in 200..299) throw Exception("HTTP ${connection.responseCode}")
            val json = org.json.JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val version = json.getString("version")
            // An equal or older version returns without touching the flow, so any update already
            // published stays visible.
            if (!isNewerVersion(version, appVersion)) return
            val downloadUrl = selectDownloadUrl(json) ?: return
            // The name falls back to the version string when the JSON has no name field.
            updateInfoState.value = UpdateInfo(version, downloadUrl, json.optString("name", version))
        } catch (e: Exception) {
            AppLogger.warn("Update", "Update check failed: ${e.message}")
        }
    }

    private fun selectDownloadUrl(json: org.json.JSONObject): String? {
        val arm64 = OsDetector.isArm64
        val url = if (OsDetector.isWindows) {
            val windows = json.optJSONObject("windows") ?: return null
            if (arm64) windows.optString("arm64") else windows.optString("x64")
        } else if (OsDetector.isMac) {
            val macos = json.optJSONObject("macos") ?: return null
            if (arm64) macos.optString("arm64") else macos.optString("intel")
        } else {
            val linux = json.optJSONObject("linux") ?: return null
            // Either marker file counts as Arch Linux. Arch on arm64 takes the arm64_deb branch.
            val isArch = File("/etc/arch-release").exists() || File("/usr/bin/pacman").exists()
            if (isArch && !arm64) {
                // Arch builds fall back to the deb package when no Arch package is listed
                linux.optString("x64_arch").ifEmpty { linux.optString("x64_deb") }
            } else if (arm64) {
                linux.optString("arm64_deb")
            } else {
                linux.optString("x64_deb")
            }
        }
        // optString yields an empty string for a missing key, so empty means no download for this
        // platform.
        return url?.takeIf { it.isNotEmpty() }
    }

    // True if the dotted version [latest] is higher than [current]; missing parts count as 0
    private fun isNewerVersion(latest: String, current: String): Boolean {
        // Non-numeric parts are dropped, which shifts later parts left: "1.beta.2" becomes [1, 2].
        val latestParts = latest.split(".").mapNotNull { it.toIntOrNull() }
        val currentParts = current.split(".").mapNotNull { it.toIntOrNull() }
        // "3.10" vs "3.9.1": at index 1, 10 > 9, so true. "3.3" vs "3.3.0": the missing part
        // counts as 0, all parts are equal, so false.
        for (i in 0 until maxOf(latestParts.size, currentParts.size)) {
            val latestPart = latestParts.getOrElse(i) { 0 }
            val currentPart = currentParts.getOrElse(i) { 0 }
            if (latestPart > currentPart) return true
            if (latestPart < currentPart) break
        }
        return false
    }

    data class UpdateInfo(
        val version: String,
        val downloadUrl: String,
        val name: String
    )
}
