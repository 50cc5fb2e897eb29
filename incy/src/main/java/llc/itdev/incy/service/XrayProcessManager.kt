/*
 * Starts and stops the xray core through the native IncyCore bridge and exposes a running flag and
 * an accumulated log list as state flows. start loads the native library if needed, stops any
 * running instance and writes the config file. It then starts the core and launches two coroutines
 * on a shared IO scope: one tails xray.log every two seconds, and one polls every three seconds
 * and clears running when the core is gone. stop cancels both jobs before asking the core to stop.
 * After a successful start, waitForSocks5 can poll the local SOCKS port until it accepts a
 * connection or time runs out.
 */
package llc.itdev.incy.service

import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.platform.PlatformPaths

class XrayProcessManager {

    /**
     * SupervisorJob keeps a failure in the tail or watcher coroutine from cancelling the other one
     * or the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var logTailJob: Job? = null
    private var watcherJob: Job? = null

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs: StateFlow<List<String>> = _logs.asStateFlow()

    /**
     * Запускает xray через нативное ядро incycore.
     */
    fun start(configJson: String): Result<Unit> {
        return try {
            // Инициализируем ядро если ещё не загружено
            if (!IncyCore.isNativeLoaded()) {
                val initOk = IncyCore.init()
                if (!initOk) {
                    return Result.failure(Exception("Failed to load incycore native library"))
                }
            }

            // The native check also catches a core that is still running while the flag is false,
            // so a restart never overlaps two instances.
            if (_running.value || IncyCore.xrayIsRunning()) {
                stop()
            }

            // Записываем конфиг
            val configFile = PlatformPaths.xrayConfigFile
            configFile.parentFile?.mkdirs()
            configFile.writeText(configJson)

            // Инициализируем geo-файлы
            IncyCore.initGeoFiles()

            // Запускаем xray через нативный вызов
            AppLogger.info("XrayProc", "Starting xray via incycore...")
            val err = IncyCore.xrayStart(configJson)
            if (err != null) {
                AppLogger.error("XrayProc", "xray start failed: $err")
                appendLog("[XrayProcessManager] xray start failed: $err")
                return Result.failure(Exception(err))
            }

            _running.value = true
            appendLog("[XrayProcessManager] xray started via incycore")
            AppLogger.info("XrayProc", "xray started, version: ${IncyCore.getXrayVersion()}")

            // Читаем xray.log периодически если он существует
            logTailJob?.cancel()
            // xray.log is looked for in the same directory as the config file.
            val logDir = PlatformPaths.xrayConfigFile.parentFile
            val logFile = if (logDir != null) File(logDir, "xray.log") else null
            // Tailing starts only if xray.log already exists at this moment; otherwise no tail job
            // runs for this start.
            if (logFile != null && logFile.exists()) {
                logTailJob = scope.launch {
                    // Starting at the current length skips whatever the file held before this
                    // start.
                    var lastPos = logFile.length()
                    while (isActive) {
                        delay(2000)
                        try {
                            if (logFile.exists()) {
                                val size = logFile.length()
                                if (size > lastPos) {
                                    FileInputStream(logFile).use { stream ->
                                        stream.skip(lastPos)
                                        // Reads to the end, which may be past size by now.
                                        val newBytes = stream.readBytes()
                                        newBytes.toString(Charsets.UTF_8).lines().forEach { line ->
                                            if (line.isNotBlank()) appendLog(line)
                                        }
                                        // Advances by the bytes actually read, not by size, so
                                        // nothing is read twice. For example, with lastPos 100,
                                        // size 150 and the file at 180 by read time, 80 bytes are
                                        // read and lastPos becomes 180.
                                        lastPos += newBytes.size
                                    }
                                }
                            }
                        } catch (_: Exception) { }
                    }
                }
            }

            // Watcher — следим что xray не упал
            watcherJob = scope.launch {
                while (isActive) {
                    delay(3000)
                    // After the first failed check it clears running, logs once and ends, so it
                    // does not report the same exit again.
                    if (!IncyCore.xrayIsRunning()) {
                        _running.value = false
                        appendLog("[XrayProcessManager] xray stopped unexpectedly")
                        break
                    }
                }
            }

            // Небольшая задержка перед проверкой, что xray жив
            Thread.sleep(300)

            // Blocks the calling thread for the 300 ms above. A core that died at once is stopped
            // here, which also cancels the two jobs just launched.
            if (!IncyCore.xrayIsRunning()) {
                stop()
                return Result.failure(Exception("xray exited immediately after start"))
            }

            Result.success(Unit)
        } catch (e: Exception) {
            // Errors from stop are ignored so the caller receives the original exception.
            try { stop() } catch (_: Exception) { }
            Result.failure(e)
        }
    }

    fun stop() {
        logTailJob?.cancel()
        logTailJob = null
        watcherJob?.cancel()
        watcherJob = null
        val err = IncyCore.xrayStop()
        // A stop error is logged only if the core still reports running; otherwise the core is
        // treated as stopped.
        if (err != null && IncyCore.xrayIsRunning()) {
            AppLogger.error("XrayProc", "xray stop error: $err")
        }
        _running.value = false
        appendLog("[XrayProcessManager] xray stopped")
    }

    /**
     * use closes the socket right after a successful connect, so the probe leaves no connection
     * open.
     */
    private fun isPortOpen(port: Int, timeoutMs: Int): Boolean = try {
        // Each probe waits up to timeoutMs for the TCP connect to 127.0.0.1.
        Socket().use { it.connect(
            InetSocketAddress("127.0.0.1", port),
            timeoutMs
        ); true }
    } catch (_: Exception) { false }

    suspend fun waitForSocks5(port: Int = ConfigBuilder.SOCKS_PORT, timeoutMs: Long = 20_000): Boolean {
        val start = System.currentTimeMillis()
        var attempts = 0
        // A probe can take up to 1000 ms, so the total wait can go past timeoutMs by about one
        // probe.
        while (System.currentTimeMillis() - start < timeoutMs) {
            attempts++
            if (isPortOpen(port, 1000)) {
                appendLog("[XrayProcessManager] SOCKS5 :$port ready after ${System.currentTimeMillis() - start}ms (attempt $attempts)")
                return true
            }
            // Сначала опрашиваем часто (100ms), потом реже (300ms)
            val delayMs = if (attempts < 10) 100L else 300L
            // Attempts 1 to 9 are followed by a 100 ms pause, and every later attempt by 300 ms.
            delay(delayMs)
        }
        appendLog("[XrayProcessManager] SOCKS5 :$port did not respond within ${timeoutMs}ms ($attempts attempts)")
        return false
    }

    private fun appendLog(line: String) {
        // A new list makes the StateFlow emit, because it compares values by equality; update
        // retries when another thread appended in between, so no line is lost.
        _logs.update { it + line }
        // Each line also goes to LogSink as well as to the logs flow.
        LogSink.append(line)
    }
}
