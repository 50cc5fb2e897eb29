/*
 * Tests platform pieces against the real directories from PlatformPaths: log rotation in
 * AppLogger.open, and the file fallback of WindowsSecretStore, including migration of the legacy
 * hwid file. The tests write into the cache and config directories themselves, not into a
 * temporary one.
 */
package llc.itdev.incy

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import llc.itdev.incy.platform.PlatformPaths
import llc.itdev.incy.platform.WindowsSecretStore
import llc.itdev.incy.service.AppLogger

class PlatformPartsTest {
    @Test
    fun `the log rotates at open past 2 MiB and keeps one backup`() {
        PlatformPaths.ensureDirectories()
        val log = File(PlatformPaths.cacheDir, "incy-app.log")
        val backup = File(PlatformPaths.cacheDir, "incy-app.log.1")
        backup.writeText("older backup")
        // One byte over 2 MiB, so the log is just past the rotation size.
        log.writeBytes(ByteArray(2 * 1024 * 1024 + 1) { 'x'.code.toByte() })
        AppLogger.open()
        val rotated = backup.length()
        // The backup now holds the old log, larger than 2 MiB, in place of the short backup text
        // written above.
        assertTrue(rotated > 2 * 1024 * 1024)
        assertTrue(log.readText().contains("--- Log session started ---") && log.length() < rotated)
        // A small log is not rotated at the next open.
        AppLogger.open()
        assertEquals(rotated, backup.length())
    }

    @Test
    fun `the secret store keeps, reads back and deletes a value through its file fallback`() {
        WindowsSecretStore.store("test-key", "s3cret value")
        assertTrue(File(PlatformPaths.configDir, ".secrets/test-key").exists())
        assertEquals("s3cret value", WindowsSecretStore.retrieve("test-key"))
        WindowsSecretStore.delete("test-key")
        assertNull(WindowsSecretStore.retrieve("test-key"))
    }

    @Test
    fun `migration deletes the legacy hwid file only once the store holds its value`() {
        PlatformPaths.ensureDirectories()
        val secrets = File(PlatformPaths.configDir, ".secrets").apply { deleteRecursively() }
        val legacy = File(PlatformPaths.configDir, ".hwid").apply { writeText("legacy-hwid\n") }
        // A plain file at the .secrets path makes the store's writes fail, so this first migration
        // must keep the legacy file.
        secrets.writeText("") // a file where the folder should be: the store cannot write
        WindowsSecretStore.migrateToKeyring()
        val kept = legacy.exists()
        secrets.delete()
        assertTrue(kept)
        // With the blocking file gone, the second migration stores the value and removes the
        // legacy file; the trailing newline written above is not part of the value read back.
        WindowsSecretStore.migrateToKeyring()
        assertEquals("legacy-hwid", WindowsSecretStore.retrieve("hwid"))
        assertFalse(legacy.exists())
    }
}
