/*
 * Writes timestamped debug lines to a log file in the platform cache directory and forwards each
 * message to LogSink. open rotates an oversized file once, then keeps an appending auto-flushing
 * writer. Every level method funnels into write, which formats the timestamp under its own lock
 * and writes the line under the object lock. If open was never called or failed, lines are still
 * appended straight to the file.
 */
package llc.itdev.incy.service

import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import llc.itdev.incy.platform.PlatformPaths

/**
 * Application-level debug logger.
 * Writes to a rotating log file in the app cache directory.
 */
object AppLogger {

    /**
     * Getters rebuild the File from PlatformPaths.cacheDir on each access, so the path follows
     * that directory's current value.
     */
    private val logFile: File get() = File(PlatformPaths.cacheDir, "incy-app.log")
    private val rotatedFile: File get() = File(PlatformPaths.cacheDir, "incy-app.log.1")

    private const val MAX_BYTES = 2_097_152L // 2 MiB
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * Assigned by open outside the object lock, so it is volatile; null until open succeeds.
     */
    @Volatile
    private var writer: PrintWriter? = null

    fun open() {
        try {
            PlatformPaths.cacheDir.mkdirs()
            // Rotate if too large
            try {
                // Size is checked only here, so during a session the file can grow past the limit.
                // A 3 MiB log becomes incy-app.log.1 and replaces any older rotated copy, so one
                // previous file is kept.
                if (logFile.exists() && logFile.length() > MAX_BYTES) {
                    rotatedFile.delete()
                    logFile.renameTo(rotatedFile)
                }
            } catch (_: Exception) {}
            // Opened in append mode with auto-flush, so each println reaches the file without an
            // explicit flush.
            writer = PrintWriter(FileOutputStream(logFile, true), true)
            info("AppLogger", "--- Log session started ---")
        } catch (e: Exception) {
            System.err.println("[AppLogger] Failed to init: ${e.message}")
        }
    }

    fun debug(tag: String, msg: String) = write("D", tag, msg)
    fun info(tag: String, msg: String) = write("I", tag, msg)
    fun warn(tag: String, msg: String) = write("W", tag, msg)
    fun error(tag: String, msg: String) = write("E", tag, msg)
    /**
     * Only the exception message is logged, not its stack trace.
     */
    fun logException(tag: String, msg: String, e: Throwable) = write("E", tag, "$msg: ${e.message}")

    private fun write(level: String, tag: String, msg: String) {
        // SimpleDateFormat is not thread-safe
        val ts = synchronized(timestampFormat) { timestampFormat.format(Date()) }
        val line = "$ts [$level/$tag] $msg"
        // Also forward the message to the trace sink
        val traceLevel = when (level) {
            "D" -> LogSink.Level.DEBUG
            "W" -> LogSink.Level.WARNING
            "E" -> LogSink.Level.ERROR
            else -> LogSink.Level.INFO
        }
        // Forwarded before the file lock is taken, and whether or not the file write later
        // succeeds.
        LogSink.log(traceLevel, "[$tag] $msg", "APP")
        // Serializes lines from concurrent callers so they do not interleave in the file.
        synchronized(this) {
            try {
                val w = writer
                if (w != null) {
                    w.println(line)
                } else {
                    // Fallback path: opens, appends and closes the file for every line.
                    logFile.appendText(line + "\n")
                }
            } catch (_: Exception) {
                // intentionally empty — logger write failures should not propagate
            }
        }
    }
}
