// Stand-in for the native xray core (incycore): runs Debian's v2ray as a child process (see the README).
package llc.itdev.incy.core

import java.io.File
import java.util.concurrent.TimeUnit
import llc.itdev.incy.platform.PlatformPaths

object IncyCore {
    private var binary: String? = null
    private var assetDir: String? = null
    @Volatile private var process: Process? = null
    private var configFile: File? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread {
            process?.takeIf { it.isAlive }?.destroyForcibly()
        })
    }

    fun isNativeLoaded(): Boolean = binary != null

    fun init(): Boolean {
        binary = findBinary()
        return binary != null
    }

    private fun findBinary(): String? {
        System.getenv("INCY_V2RAY")?.takeIf { it.isNotBlank() && File(it).canExecute() }?.let { return it }
        if (File("/usr/bin/v2ray").canExecute()) return "/usr/bin/v2ray"
        val path = System.getenv("PATH") ?: return null
        return path.split(File.pathSeparator).map { File(it, "v2ray") }
            .firstOrNull { it.isFile && it.canExecute() }?.absolutePath
    }

    fun initGeoFiles() {
        assetDir = PlatformPaths.geoAssetsPath
    }

    @Synchronized
    fun xrayStart(configJson: String): String? {
        val bin = binary ?: findBinary()?.also { binary = it } ?: return "v2ray binary not found"
        if (process?.isAlive == true) return "xray is already running"
        return try {
            configFile?.delete()
            val cfg = File.createTempFile("incy-xray-", ".json")
            cfg.deleteOnExit()
            configFile = cfg
            cfg.writeText(configJson)

            val test = ProcessBuilder(bin, "-test", "-config", cfg.absolutePath).redirectErrorStream(true)
            withAssets(test)
            val testProc = test.start()
            val testOut = testProc.inputStream.bufferedReader().readText()
            if (!testProc.waitFor(30, TimeUnit.SECONDS)) {
                testProc.destroyForcibly()
                return "v2ray -test timed out"
            }
            if (testProc.exitValue() != 0) return tail(testOut)

            val logDir = PlatformPaths.xrayConfigFile.absoluteFile.parentFile
            logDir.mkdirs()
            val log = File(logDir, "xray.log")
            val logStart = log.length()
            val pb = ProcessBuilder(bin, "-config", cfg.absolutePath)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
            withAssets(pb)
            val p = pb.start()
            process = p
            if (p.waitFor(300, TimeUnit.MILLISECONDS)) {
                process = null
                "v2ray exited with code ${p.exitValue()}: " + tail(readFrom(log, logStart))
            } else null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    private fun withAssets(pb: ProcessBuilder) {
        val dir = assetDir ?: return
        pb.environment()["V2RAY_LOCATION_ASSET"] = dir
        pb.environment()["XRAY_LOCATION_ASSET"] = dir
    }

    private fun readFrom(file: File, offset: Long): String {
        val bytes = file.readBytes()
        val from = offset.coerceIn(0, bytes.size.toLong()).toInt()
        return String(bytes, from, bytes.size - from, Charsets.UTF_8)
    }

    private fun tail(text: String): String = text.trim().lines().takeLast(10).joinToString("\n")

    fun xrayIsRunning(): Boolean = process?.isAlive == true

    @Synchronized
    fun xrayStop(): String? {
        val p = process ?: return null
        return try {
            p.destroy()
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly()
                p.waitFor(5, TimeUnit.SECONDS)
            }
            if (p.isAlive) return "v2ray did not exit"
            process = null
            configFile?.delete()
            configFile = null
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    fun getXrayVersion(): String {
        val bin = binary ?: findBinary() ?: return ""
        return try {
            val p = ProcessBuilder(bin, "-version").redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            if (!p.waitFor(10, TimeUnit.SECONDS)) { p.destroyForcibly(); return "" }
            if (p.exitValue() != 0) "" else out.lineSequence().firstOrNull()?.trim() ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
