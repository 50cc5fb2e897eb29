package llc.itdev.incy.service

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The macOS privileged helper, installed at /usr/local/bin/incy-helper with a sudoers rule.
 */
object PrivilegedHelper {
    private const val PATH = "/usr/local/bin/incy-helper"

    /** Fails unless the helper is installed and sudo runs it without a password. */
    fun ensureRoot(): Result<Unit> = try {
        if (!File(PATH).exists()) throw Exception("Privileged helper is not installed at $PATH")
        val p = ProcessBuilder("sudo", "-n", "-l", PATH).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        if (!p.waitFor(5, TimeUnit.SECONDS) || p.exitValue() != 0) throw Exception("Privileged helper refused: ${out.trim()}")
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
