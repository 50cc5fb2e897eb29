package llc.itdev.incy.service

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.Loopback
import llc.itdev.incy.platform.OsDetector

class UpdateCheckerTest {
    // The throttle's clock is private state of the shared singleton; each case below needs a fresh
    // fetch, and nothing else can wind it back.
    private val lastCheckTime = UpdateChecker::class.java.getDeclaredField("lastCheckTime").apply { isAccessible = true }

    private fun check(): UpdateChecker.UpdateInfo? {
        runBlocking { UpdateChecker.instance.checkForUpdates() }
        return UpdateChecker.updateInfoFlow.value
    }

    @Test fun `a newer version with a download for this platform is offered, once per 12 hours`() = Loopback().use { server ->
        // As selectDownloadUrl picks it on Linux; no x64_arch entry, so Arch on x64 falls back to x64_deb.
        val mine = if (OsDetector.isArm64) "arm64_deb" else "x64_deb"
        val linux = """"linux":{"x64_deb":"x64_deb","arm64_deb":"arm64_deb"}"""
        fun serve(version: String, platforms: String = linux) =
            server.reply("/update.json", """{"version":"$version","name":"Incy $version",$platforms}""")
        try {
            lastCheckTime.setLong(null, 0L)
            System.clearProperty("incy.update.url")
            assertNull(check())
            System.setProperty("incy.update.url", server.url("/update.json"))
            // The running version is 3.3.9 (no jpackage version, no manifest): same, older, and no
            // download for this platform give nothing.
            for ((version, platforms) in listOf("3.3.9" to linux, "3.3.8" to linux,
                "99.0" to """"windows":{"x64":"W"},"macos":{"intel":"M"}""")) {
                serve(version, platforms)
                assertNull(check(), version)
                lastCheckTime.setLong(null, 0L)
            }
            serve("99.0")
            assertEquals(UpdateChecker.UpdateInfo("99.0", mine, "Incy 99.0"), check())
            UpdateChecker.consumePendingUpdate()
            assertNull(check())
            assertEquals(4, server.hits["/update.json"])
        } finally {
            System.clearProperty("incy.update.url")
            UpdateChecker.consumePendingUpdate()
            lastCheckTime.setLong(null, 0L)
        }
    }
}
