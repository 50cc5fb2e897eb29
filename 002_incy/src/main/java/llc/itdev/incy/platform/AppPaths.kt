package llc.itdev.incy.platform

import java.io.File

interface AppPaths {
    fun getConfigDir(): File
    fun getDataDir(): File
    fun getCacheDir(): File
    fun getPreferencesFile(): File
    fun getDatabaseFile(): File
    fun getRoutingDir(): File
    fun getGeoDir(): File
    fun getGeoTrimmedDir(): File
    fun getLogFile(): File
    fun getXrayConfigFile(): File
    fun getTun2socksConfigFile(): File
    fun getBinDir(): File
    /**
     * Returned as a String path, unlike the File getters.
     */
    fun getGeoAssetsPath(): String
    /**
     * Creates the directories the getters above point to.
     */
    fun ensureDirectories()
}
