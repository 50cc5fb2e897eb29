/*
 * Turns launch-at-login on and off for the Windows build by running reg and schtasks as child
 * processes and judging each by its exit code and output. enable locates the executable through
 * getExePath, writes a per-user Run value, and on success deletes any scheduled task of the same
 * name. Only if the registry write fails does it build a task definition with buildTaskXml, save
 * it to a temp file and import it with schtasks. isEnabled reports true if either mechanism is
 * present, and disable removes both. Every child process is waited on, so all calls block until
 * the commands finish.
 */
package llc.itdev.incy.platform

import java.io.File

/**
 * Autostart manager for Windows.
 * First tries the HKCU Run registry key,
 * falls back to a scheduled task (schtasks).
 */
object WindowsAutostartManager : AutostartManager {

    /**
     * Used as the task name, as the Run value name, and as the text looked for in query output.
     */
    private const val TASK_NAME = "INCY"
    private const val REG_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"

    override var isEnabled: Boolean
        get() {
            return try {
                // Check schtasks
                val schProc = ProcessBuilder("schtasks", "/Query", "/TN", TASK_NAME)
                    .redirectErrorStream(true)
                    .start()
                // Output is read fully before waitFor so the child cannot stall on a full pipe;
                // stderr is merged into it.
                val schOut = schProc.inputStream.bufferedReader().readText()
                // Both a zero exit and the name in the output are required before the task counts
                // as present.
                if (schProc.waitFor() == 0 && schOut.contains(TASK_NAME)) return true

                // Then check HKCU Run registry
                val regProc = ProcessBuilder("reg", "query", REG_KEY, "/v", TASK_NAME)
                    .redirectErrorStream(true)
                    .start()
                val regOut = regProc.inputStream.bufferedReader().readText()
                regProc.waitFor() == 0 && regOut.contains(TASK_NAME)
            } catch (_: Exception) { false }
        }
        set(value) {
            super.isEnabled = value
        }

    override fun enable() {
        val exePath = getExePath()
        val logger = llc.itdev.incy.service.AppLogger
        logger.info("Autostart", "enable() exePath=$exePath")

        // Method 1: HKCU Run registry
        val regOk = try {
            // The path is wrapped in quotes because a Run value is read as a command line, where a
            // path with spaces would otherwise split. /f overwrites an existing value without
            // prompting.
            val regProc = ProcessBuilder(
                "reg", "add", REG_KEY, "/v", TASK_NAME,
                "/t", "REG_SZ", "/d", "\"$exePath\"", "/f"
            ).redirectErrorStream(true).start()
            val regOut = regProc.inputStream.bufferedReader().readText()
            val regExit = regProc.waitFor()
            logger.info("Autostart", "registry exit=$regExit output=${regOut.trim()}")
            regExit == 0
        } catch (e: Exception) {
            logger.warn("Autostart", "registry failed: ${e.message}")
            false
        }

        if (regOk) {
            // Remove old schtasks if exists
            try {
                // Removing the task keeps only one autostart mechanism registered. A failure, such
                // as there being no task, is ignored.
                ProcessBuilder("schtasks", "/Delete", "/TN", TASK_NAME, "/F")
                    .redirectErrorStream(true).start().waitFor()
            } catch (_: Exception) {}
            return
        }

        // Method 2: schtasks fallback
        val userId = try {
            val p = ProcessBuilder("whoami").redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText().trim()
            p.waitFor()
            out
        } catch (_: Exception) {
            System.getProperty("user.name") ?: "SYSTEM"
        }
        logger.info("Autostart", "username=$userId")

        val schOk = try {
            // An earlier task is deleted first so the import below starts from nothing; its exit
            // code is ignored.
            ProcessBuilder("schtasks", "/Delete", "/TN", TASK_NAME, "/F")
                .redirectErrorStream(true).start().waitFor()

            val tempDir = System.getenv("TEMP") ?: "."
            val xmlFile = File(tempDir, "incy_task.xml")
            val xml = buildTaskXml(exePath, userId)
            xmlFile.outputStream().use { out ->
                out.write(0xFF)
                out.write(0xFE)
                out.write(xml.toByteArray(Charsets.UTF_16LE))
            }
            logger.info("Autostart", "XML (UTF-16LE+BOM) written to ${xmlFile.absolutePath}")

            val proc = ProcessBuilder("schtasks", "/Create", "/TN", TASK_NAME, "/XML", xmlFile.absolutePath, "/F")
                .redirectErrorStream(true).start()
            val output = proc.inputStream.bufferedReader().readText()
            val exit = proc.waitFor()
            logger.info("Autostart", "schtasks/XML exit=$exit output=${output.trim()}")
            xmlFile.delete()
            exit == 0
        } catch (e: Exception) {
            logger.warn("Autostart", "schtasks/XML failed: ${e.message}")
            false
        }

        // enable neither throws nor returns a status; the outcome only reaches the log.
        if (schOk) logger.info("Autostart", "schtasks fallback succeeded")
        else logger.error("Autostart", "Both autostart methods failed")
    }

    override fun disable() {
        // Remove schtasks if exists
        try {
            // Each removal has its own try, so a missing task does not stop the registry value
            // from being deleted. Exit codes are not checked.
            ProcessBuilder("schtasks", "/Delete", "/TN", TASK_NAME, "/F")
                .redirectErrorStream(true).start().waitFor()
        } catch (_: Exception) {}

        // Remove from HKCU Run registry
        try {
            ProcessBuilder("reg", "delete", REG_KEY, "/v", TASK_NAME, "/f")
                .redirectErrorStream(true).start().waitFor()
        } catch (_: Exception) {}
    }

    private fun buildTaskXml(exePath: String, userId: String): String {
        // "&" must be replaced first, or the entities added by later replacements would be escaped
        // again. For example, "a<b&c" becomes "a&lt;b&amp;c".
        val escapedExe = exePath.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        // A bare executable name has no parent, which gives an empty WorkingDirectory.
        val workingDir = File(exePath).parent?.replace("&", "&amp;")?.replace("<", "&lt;")?.replace(">", "&gt;")?.replace("\"", "&quot;") ?: ""
        val escapedUser = userId.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        // The task fires at this user's logon and runs in their interactive session at the highest
        // available run level. It ignores a second start while one is running, and PT0S lifts the
        // run-time limit.
        return """<?xml version="1.0" encoding="UTF-16"?>
<Task version="1.2" xmlns="http://schemas.microsoft.com/windows/2004/02/mit/task">
  <RegistrationInfo>
    <Description>INCY Client autostart</Description>
  </RegistrationInfo>
  <Triggers>
    <LogonTrigger>
      <Enabled>true</Enabled>
      <UserId>$escapedUser</UserId>
    </LogonTrigger>
  </Triggers>
  <Principals>
    <Principal id="Author">
      <UserId>$escapedUser</UserId>
      <LogonType>InteractiveToken</LogonType>
      <RunLevel>HighestAvailable</RunLevel>
    </Principal>
  </Principals>
  <Settings>
    <MultipleInstancesPolicy>IgnoreNew</MultipleInstancesPolicy>
    <DisallowStartIfOnBatteries>false</DisallowStartIfOnBatteries>
    <StopIfGoingOnBatteries>false</StopIfGoingOnBatteries>
    <AllowHardTerminate>true</AllowHardTerminate>
    <StartWhenAvailable>false</StartWhenAvailable>
    <RunOnlyIfNetworkAvailable>false</RunOnlyIfNetworkAvailable>
    <AllowStartOnDemand>true</AllowStartOnDemand>
    <Enabled>true</Enabled>
    <Hidden>false</Hidden>
    <RunOnlyIfIdle>false</RunOnlyIfIdle>
    <ExecutionTimeLimit>PT0S</ExecutionTimeLimit>
    <Priority>7</Priority>
  </Settings>
  <Actions Context="Author">
    <Exec>
      <Command>$escapedExe</Command>
      <WorkingDirectory>$workingDir</WorkingDirectory>
    </Exec>
  </Actions>
</Task>"""
    }

    /**
     * Tries each source in turn and returns the first existing incy.exe as an absolute path, or
     * the bare name if none is found.
     */
    private fun getExePath(): String {
        val logger = llc.itdev.incy.service.AppLogger

        // 1. jpackage.app-path
        System.getProperty("jpackage.app-path")?.let { appPath ->
            val f = File(appPath)
            logger.debug("Autostart", "jpackage.app-path=$appPath, exists=${f.exists()}")
            if (f.exists()) return f.absolutePath
        }

        // 2. ProcessHandle.command() of the current process
        try {
            val cmd = ProcessHandle.current().info().command().orElse(null)
            logger.debug("Autostart", "ProcessHandle.command=$cmd")
            if (cmd != null) {
                val f = File(cmd)
                if (f.exists() && f.name.equals("incy.exe", ignoreCase = true)) {
                    return f.absolutePath
                }
                // Walk up parent dirs to find incy.exe
                var dir = f.parentFile
                // Checks up to four folders, starting at the command's own. For
                // C:\App\runtime\bin\javaw.exe that is runtime\bin, runtime, then C:\App, where
                // incy.exe would be found.
                repeat(4) {
                    if (dir != null) {
                        val exe = File(dir, "incy.exe")
                        if (exe.exists()) return exe.absolutePath
                        dir = dir.parentFile
                    }
                }
            }
        } catch (_: Exception) {}

        // 3. Walk up from code source to find incy.exe
        try {
            val codeSource = WindowsAutostartManager::class.java.protectionDomain.codeSource?.location?.toURI()
            logger.debug("Autostart", "codeSource=$codeSource")
            if (codeSource != null) {
                // For a jar at C:\App\app\incy.jar the search starts in C:\App\app, then moves to
                // C:\App.
                var dir = File(codeSource).parentFile
                repeat(4) {
                    if (dir != null) {
                        val exe = File(dir, "incy.exe")
                        if (exe.exists()) return exe.absolutePath
                        dir = dir.parentFile
                    }
                }
            }
        } catch (_: Exception) {}

        // 4. user.dir (working directory)
        val userDir = System.getProperty("user.dir")
        logger.debug("Autostart", "user.dir=$userDir")
        if (userDir != null) {
            val exe = File(userDir, "incy.exe")
            if (exe.exists()) return exe.absolutePath
        }

        logger.warn("Autostart", "Could not find incy.exe, using fallback")
        // The caller still registers this bare name rather than failing.
        return "incy.exe"
    }
}
