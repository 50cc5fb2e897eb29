/*
 * Declares where the app keeps its configuration, data, cache, routing and geo files, logs, engine
 * configs and binaries, plus directory creation.
 */
package llc.itdev.incy.platform

import java.io.File

interface AppPaths {
    val configDir: File
    val dataDir: File
    val cacheDir: File
    val preferencesFile: File
    val databaseFile: File
    val routingDir: File
    val geoDir: File
    val geoTrimmedDir: File
    val logFile: File
    val xrayConfigFile: File
    val tun2socksConfigFile: File
    val binDir: File
    val geoAssetsPath: String
    fun ensureDirectories()
}
