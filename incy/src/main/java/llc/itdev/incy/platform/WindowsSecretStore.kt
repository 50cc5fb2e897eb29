package llc.itdev.incy.platform

import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Windows secret store.
 * Values are encrypted with DPAPI via PowerShell (user-scoped encryption) and kept as files
 * in the config directory's .secrets folder with restricted ACL permissions.
 * If encryption is unavailable, the value is stored as plaintext in that folder.
 */
object WindowsSecretStore : SecretStore {

    /**
     * When encryption is unavailable the value is written as plaintext. File write errors are
     * swallowed, so store never reports failure.
     */
    override fun store(key: String, value: String) {
        val encryptedBase64 = dpapiEncrypt(value)
        if (encryptedBase64 != null) {
            storeInFile(key, encryptedBase64)
        } else {
            // Fallback: plaintext in restricted file (permissions protect the file)
            storeInFile(key, value)
        }
    }

    override fun retrieve(key: String): String? {
        val stored = retrieveFromFile(key) ?: return null
        // Try to decrypt as DPAPI ciphertext
        val decrypted = dpapiDecrypt(stored)
        // Anything that fails to decrypt, including plaintext from the fallback, is returned
        // unchanged.
        return decrypted ?: stored  // Fallback: return as-is (may be plaintext from old format)
    }

    override fun delete(key: String) = deleteFile(key)

    override fun migrateToKeyring() {
        // On Windows, "migrate" means force-encrypt any unencrypted values
        val cfgDir = PlatformPaths.configDir
        // Legacy plain files are moved into the store and deleted once the store reads the value
        // back. Empty files, and files whose value could not be stored, are left in place.
        val hwidFile = File(cfgDir, ".hwid")
        if (hwidFile.exists()) {
            val raw = hwidFile.readText().trim()
            if (raw.isNotEmpty()) {
                store("hwid", raw)
                if (retrieve("hwid") == raw) hwidFile.delete()
            }
        }
        val cacheFile = File(cfgDir, "premium_config_cache.json")
        if (cacheFile.exists()) {
            val raw = cacheFile.readText().trim()
            if (raw.isNotEmpty()) {
                store("premium_cache", raw)
                if (retrieve("premium_cache") == raw) cacheFile.delete()
            }
        }
        // Re-encrypt any existing secrets that might be plaintext
        migrateExistingSecrets()
    }

    /**
     * Re-encrypts secrets stored as plaintext, ensuring all values go through DPAPI.
     */
    private fun migrateExistingSecrets() {
        val secretsDir = File(PlatformPaths.configDir, ".secrets")
        if (!secretsDir.exists()) return
        secretsDir.listFiles()?.forEach { file ->
            val raw = file.readText().trim()
            // A value that does not decrypt is treated as plaintext. If encryption is still
            // unavailable, the file stays as it is. Otherwise the trimmed value is encrypted and
            // written back.
            if (raw.isNotEmpty() && dpapiDecrypt(raw) == null) {
                // Not DPAPI ciphertext — re-encrypt
                val encrypted = dpapiEncrypt(raw)
                if (encrypted != null) {
                    file.writeText(encrypted)
                }
            }
        }
    }

    // -- DPAPI via PowerShell --

    /**
     * Encrypt using DPAPI through PowerShell.
     * Uses PowerShell -Command with base64 I/O to handle special characters safely.
     * @return Base64-encoded ciphertext, or null if encryption is unavailable
     */
    private fun dpapiEncrypt(plaintext: String): String? {
        return try {
            // Base64-encode the plaintext to avoid shell escaping issues
            val b64Input = Base64.getEncoder().encodeToString(plaintext.toByteArray(Charsets.UTF_8))
            // The script prints the ciphertext as Base64, which becomes the return value.
            // CurrentUser scope means only the same Windows user can decrypt it.
            val ps = "Add-Type -AssemblyName System.Security; " +
                     "[byte[]]\$bytes = [Convert]::FromBase64String('$b64Input'); " +
                     "[byte[]]\$enc = [System.Security.Cryptography.ProtectedData]::Protect(" +
                     "\$bytes, \$null, [System.Security.Cryptography.DataProtectionScope]::CurrentUser); " +
                     "[Convert]::ToBase64String(\$enc)"
            val process = ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-Command", ps
            ).redirectErrorStream(true).start()
            // Output is read before waiting so the pipe cannot fill. Errors are merged into it, so
            // only a zero exit code with non-empty output counts as success.
            val output = process.inputStream.bufferedReader().readText().trim()
            val completed = process.waitFor(10, TimeUnit.SECONDS)
            if (completed && process.exitValue() == 0 && output.isNotEmpty()) output else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Decrypt DPAPI ciphertext.
     * @param encrypted Base64 ciphertext
     * @return Decrypted string, or null if ciphertext isn't DPAPI-encrypted or decryption is unavailable
     */
    private fun dpapiDecrypt(encrypted: String): String? {
        // Only base64 text may be placed into the script; anything else cannot be ciphertext
        if (!encrypted.matches(Regex("[A-Za-z0-9+/=]*"))) return null
        // The decrypted text is trimmed, so leading or trailing whitespace in a secret is lost. An
        // empty result counts as failure.
        return try {
            val ps = "Add-Type -AssemblyName System.Security; " +
                     "[byte[]]\$enc = [Convert]::FromBase64String('$encrypted'); " +
                     "[byte[]]\$dec = [System.Security.Cryptography.ProtectedData]::Unprotect(" +
                     "\$enc, \$null, [System.Security.Cryptography.DataProtectionScope]::CurrentUser); " +
                     "[System.Text.Encoding]::UTF8.GetString(\$dec)"
            val process = ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-Command", ps
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText().trim()
            val completed = process.waitFor(10, TimeUnit.SECONDS)
            if (completed && process.exitValue() == 0 && output.isNotEmpty()) output else null
        } catch (e: Exception) {
            null
        }
    }

    // -- File storage --

    private fun getSecureFile(key: String): File {
        val dir = File(PlatformPaths.configDir, ".secrets")
        dir.mkdirs()
        // Restrict directory to current user only
        OsDetector.restrictWindowsPermissions(dir.absolutePath, "(OI)(CI)")
        // The key is used directly as the file name.
        return File(dir, key)
    }

    private fun storeInFile(key: String, value: String) {
        try {
            val file = getSecureFile(key)
            file.writeText(value)
            // File-level ACL is inherited from the restricted directory.
        } catch (e: Exception) {}
    }

    private fun retrieveFromFile(key: String): String? {
        return try {
            val file = getSecureFile(key)
            // A blank file reads as absent.
            if (file.exists()) file.readText().trim().takeIf { it.isNotEmpty() } else null
        } catch (e: Exception) {
            null
        }
    }

    private fun deleteFile(key: String) {
        try { getSecureFile(key).delete() } catch (e: Exception) {}
    }
}
