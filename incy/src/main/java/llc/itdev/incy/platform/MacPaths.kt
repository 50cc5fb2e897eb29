/*
 * Resolves the per-user macOS locations the app uses. Config and data share one Application
 * Support folder, and cache files live under Library/Caches. Each named file or subfolder is
 * recomputed from those bases on every access. binDir probes candidate bin folders and returns the
 * first that exists, and geoAssetsPath builds on binDir, the geo folders and the active profile's
 * geo path. No getter creates anything, so ensureDirectories must run before files are written.
 */
package llc.itdev.incy.platform

import java.io.File

object MacPaths : AppPaths {
    private val home = System.getProperty("user.home")

    override val configDir: File = File("$home/Library/Application Support", "incy")

    /**
     * Identical to configDir, so the preferences, database, routing and geo folders all sit in one
     * directory.
     */
    override val dataDir: File = File("$home/Library/Application Support", "incy")

    override val cacheDir: File = File("$home/Library/Caches", "incy")

    override val preferencesFile: File
        get() = File(configDir, "preferences.json")

    override val databaseFile: File
        get() = File(dataDir, "incy.db")

    override val routingDir: File
        get() = File(configDir, "routing")

    override val geoDir: File
        get() = File(dataDir, "geo")

    override val geoTrimmedDir: File
        get() = File(dataDir, "geo_trimmed")

    override val logFile: File
        get() = File(cacheDir, "xray.log")

    override val xrayConfigFile: File
        get() = File(cacheDir, "xray_config.json")

    override val tun2socksConfigFile: File
        get() = File(cacheDir, "tunnel.yml")

    override val binDir: File
        get() {
            // 1. compose.application.resources.dir
            val resourcesDir = System.getProperty("compose.application.resources.dir")
            if (resourcesDir != null) {
                val f = File(resourcesDir, "bin")
                if (f.exists()) return f
            }
            // 2. Next to the code source, or one level above it
            try {
                // A missing code source skips this step, and a URI that is not a file path throws
                // and is swallowed below.
                val codeSource = MacPaths::class.java.protectionDomain.codeSource?.location?.toURI()
                if (codeSource != null) {
                    // Example: for a code source of .../Contents/app/incy.jar this checks
                    // Contents/app/bin, then Contents/bin.
                    val jarDir = File(codeSource).parentFile
                    val resourcesBin = File(jarDir, "bin")
                    if (resourcesBin.exists()) return resourcesBin
                    val appResources = File(jarDir.parentFile, "bin")
                    if (appResources.exists()) return appResources
                }
            } catch (_: Exception) {}
            // 3. Two levels above the code source: MacOS/bin, then bin
            try {
                val codeSource = MacPaths::class.java.protectionDomain.codeSource?.location?.toURI()
                if (codeSource != null) {
                    val contentsDir = File(codeSource).parentFile.parentFile
                    val macOsBin = File(contentsDir, "MacOS" + File.separator + "bin")
                    if (macOsBin.exists()) return macOsBin
                    val contentsBin = File(contentsDir, "bin")
                    if (contentsBin.exists()) return contentsBin
                }
            } catch (_: Exception) {}
            // 4. Fallback: working directory
            val fallback = File("bin")
            if (fallback.exists()) return fallback
            // 5. Last resort
            return File(dataDir, "bin")
        }

    override val geoAssetsPath: String
        get() {
            // 1. From the active profile
            val profileGeoPath = PlatformPaths.activeProfileGeoPath
            if (profileGeoPath != null) {
                val profileDir = File(profileGeoPath)
                if (profileDir.exists() &&
                    (File(profileDir, "geoip.dat").exists() ||
                     File(profileDir, "geosite.dat").exists())) {
                    return profileDir.absolutePath
                }
                // Trimmed geo files
                val trimmed = geoTrimmedDir
                // Reached only when a profile path is set; unlike the profile check, this requires
                // geoip.dat specifically.
                if (trimmed.exists() && File(trimmed, "geoip.dat").exists()) {
                    return trimmed.absolutePath
                }
            }
            // 2. bin/ next to the application
            val binD = binDir
            if (File(binD, "geosite.dat").exists() || File(binD, "geoip.dat").exists()) {
                return binD.absolutePath
            }
            // 3. Fallback
            val geoD = geoDir
            if (geoD.exists() && File(geoD, "geosite.dat").exists()) {
                return geoD.absolutePath
            }
            // geoDir is returned whether or not it exists, so callers always get a path.
            return geoD.absolutePath
        }

    override fun ensureDirectories() {
        // mkdirs also creates missing parents. Its result is ignored, and because configDir equals
        // dataDir the second call finds the folder already there.
        listOf(configDir, dataDir, cacheDir, routingDir, geoDir, geoTrimmedDir).forEach { dir ->
            dir.mkdirs()
        }
    }
}
