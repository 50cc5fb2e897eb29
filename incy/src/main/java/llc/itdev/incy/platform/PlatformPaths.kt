/*
 * Resolves where the app keeps its files. PlatformPaths forwards every AppPaths member to MacPaths
 * or DesktopPaths, chosen once when the object is first used, and adds the geo path of the active
 * routing profile. DesktopPaths fixes its three base folders at initialisation. Its other paths
 * are getters, so binDir and geoAssetsPath are checked against the disk on every read. The getters
 * create nothing; ensureDirectories makes the six folders.
 */
package llc.itdev.incy.platform

import java.io.File

/**
 * The app's folders for this OS: MacPaths on macOS, DesktopPaths on Linux and Windows.
 */
object PlatformPaths : AppPaths by (if (OsDetector.isMac) MacPaths else DesktopPaths) {
    /**
     * Geo folder of the active imported routing profile, or null for the built-in geo files.
     */
    @Volatile
    var activeProfileGeoPath: String? = null
}

/**
 * Linux: XDG config, data and cache homes. Windows: %APPDATA% and %LOCALAPPDATA%.
 */
object DesktopPaths : AppPaths {
    private val home = System.getProperty("user.home")

    /**
     * On Windows, the environment variable, or else home/AppData/Roaming for APPDATA and
     * home/AppData/Local otherwise. Elsewhere, the XDG variable when it is not blank, or else home
     * plus the fallback; e.g. with XDG_CONFIG_HOME unset, the result is ~/.config.
     */
    private fun base(windowsVar: String, xdgVar: String, fallback: String): File =
        if (OsDetector.isWindows) File(System.getenv(windowsVar) ?: "$home/AppData/${if (windowsVar == "APPDATA") "Roaming" else "Local"}")
        else File(System.getenv(xdgVar)?.takeIf { it.isNotBlank() } ?: "$home/$fallback")

    override val configDir: File = File(base("APPDATA", "XDG_CONFIG_HOME", ".config"), "incy")

    override val dataDir: File = File(base("LOCALAPPDATA", "XDG_DATA_HOME", ".local/share"), "incy")

    /**
     * On Windows the cache is nested under dataDir; elsewhere it follows XDG_CACHE_HOME.
     */
    override val cacheDir: File =
        if (OsDetector.isWindows) File(dataDir, "cache") else File(base("", "XDG_CACHE_HOME", ".cache"), "incy")

    override val preferencesFile: File get() = File(configDir, "preferences.json")
    override val databaseFile: File get() = File(dataDir, "incy.db")
    override val routingDir: File get() = File(configDir, "routing")
    override val geoDir: File get() = File(dataDir, "geo")
    override val geoTrimmedDir: File get() = File(dataDir, "geo_trimmed")
    override val logFile: File get() = File(cacheDir, "xray.log")
    override val xrayConfigFile: File get() = File(cacheDir, "xray_config.json")
    override val tun2socksConfigFile: File get() = File(cacheDir, "tunnel.yml")

    /**
     * The packaged resources' bin, then bin beside or above the code source, then ./bin.
     */
    override val binDir: File
        get() {
            // A packaged app's resources folder is used first when it contains a bin folder.
            System.getProperty("compose.application.resources.dir")?.let { File(it, "bin") }
                ?.takeIf { it.exists() }?.let { return it }
            try {
                // codeSource can be null or fail to convert; any exception falls through to the
                // next fallback.
                val codeSource = DesktopPaths::class.java.protectionDomain.codeSource?.location?.toURI()
                if (codeSource != null) {
                    val jarDir = File(codeSource).parentFile
                    // Checks bin beside the jar first, then one folder up; for a jar in lib/, this
                    // finds the sibling bin.
                    listOf(File(jarDir, "bin"), File(jarDir.parentFile, "bin")).firstOrNull { it.exists() }
                        ?.let { return it }
                }
            } catch (_: Exception) {}
            // Last comes bin in the working directory, else dataDir/bin, which is returned even
            // when it does not exist.
            return File("bin").takeIf { it.exists() } ?: File(dataDir, "bin")
        }

    override val geoAssetsPath: String
        get() {
            // The active profile's folder is used only if it holds at least one of the two geo
            // files. Otherwise binDir is used under the same test, and finally geoDir, which is
            // returned without any check.
            PlatformPaths.activeProfileGeoPath?.let { File(it) }
                ?.takeIf { File(it, "geoip.dat").exists() || File(it, "geosite.dat").exists() }
                ?.let { return it.absolutePath }
            val binD = binDir
            if (File(binD, "geosite.dat").exists() || File(binD, "geoip.dat").exists()) return binD.absolutePath
            return geoDir.absolutePath
        }

    override fun ensureDirectories() {
        listOf(configDir, dataDir, cacheDir, routingDir, geoDir, geoTrimmedDir).forEach { it.mkdirs() }
    }
}
