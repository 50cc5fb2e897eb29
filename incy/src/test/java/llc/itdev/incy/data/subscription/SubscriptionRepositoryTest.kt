/*
 * Runs SubscriptionRepository end to end against a real database file and a Loopback HTTP server.
 * A fetched subscription, with its response headers, fills the subscription row, its servers, some
 * preferences and a routing profile with downloaded geo files. Refresh and removal must change
 * those rows as described, and SubscriptionAutoUpdater must pick only what is due. Each test
 * instance gets its own temp folder, database and server. cleanup closes them and clears
 * PlatformPaths.activeProfileGeoPath, which an imported profile can set for the whole process.
 */
package llc.itdev.incy.data.subscription

import java.io.File
import java.net.ServerSocket
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.IncyDatabase
import llc.itdev.incy.Loopback
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalDataSource
import llc.itdev.incy.data.remote.SubscriptionRemoteDataSource
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionUserInfo
import llc.itdev.incy.platform.PlatformPaths
import llc.itdev.incy.presentation.viewmodel.ConfigRepository
import llc.itdev.incy.service.SubscriptionAutoUpdater
import llc.itdev.incy.tempDir

class SubscriptionRepositoryTest {
    private val dir = tempDir("sub")
    private val driver = IncyDatabase.open(File(dir, "incy.db"))
    private val configs = ConfigRepository(driver)
    private val local = SubscriptionLocalDataSource(driver)
    private val prefs = PreferencesManager(File(dir, "preferences.json"))
    private val routing = RoutingProfileRepository(prefs, File(dir, "routing"))
    /**
     * repo, configs and local share one driver, so rows that repo writes can be read back through
     * configs and local.
     */
    private val repo = SubscriptionRepository(local, SubscriptionRemoteDataSource(), configs, routing, prefs, null, null)
    private val server = Loopback()

    @AfterTest fun cleanup() {
        server.close()
        driver.close()
        // activeProfileGeoPath is process-wide, so leaving it set would carry this test's profile
        // folder into later tests.
        PlatformPaths.activeProfileGeoPath = null
    }

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    /**
     * Turns each server of the subscription into name@address, in the order the flow gives them,
     * so whole lists can be compared.
     */
    private fun names(id: String) = runBlocking { configs.observeConfigs(id).first().map { "${it.name}@${it.address}" } }
    /**
     * getOrThrow makes a failed add fail the test with its cause instead of going on without an
     * id.
     */
    private fun add(path: String) = runBlocking { repo.addSubscription(server.url(path)) }.getOrThrow().id

    @Test fun `adding stores servers, metadata and the routing profile with its geo files`() {
        val profile = """{"Name":"Provider rules","Geoipurl":"${server.url("/geoip.dat")}",
            "Geositeurl":"${server.url("/geosite.dat")}"}"""
        server.reply("/geoip.dat", "GEOIP")
        server.reply("/geosite.dat", "GEOSITE")
        // The body is two base64 vless lines. The title header uses the base64: prefix form, and
        // the routing header carries the profile JSON as URL-safe base64 without padding.
        server.reply("/sub", b64("vless://u1@a.example:443#A\nvless://u2@b.example:443#B"), headers = mapOf(
            "profile-title" to "base64:" + b64("Провайдер"),
            "subscription-userinfo" to "upload=1; download=2; total=30; expire=1700000000",
            "profile-update-interval" to "6",
            "support-url" to "https://t.me/support",
            "profile-web-page-url" to "https://provider.example",
            "announce" to "Hello",
            "announce-url" to "https://provider.example/news",
            "fragmentation-enable" to "1",
            "fragmentation-packets" to "tlshello",
            "routing" to Base64.getUrlEncoder().withoutPadding().encodeToString(profile.toByteArray()),
        ))
        val id = add("/sub")
        val row = runBlocking { local.getById(id) }!!
        // The interval header 6 is stored in milliseconds: 6 × 3,600,000 = 21,600,000.
        // serversCount is 2, one for each vless line in the body.
        assertEquals(listOf("Провайдер", SubscriptionUserInfo(1, 2, 30, 1700000000), 6 * 3_600_000L,
            "https://t.me/support", "https://provider.example", "Hello", "https://provider.example/news", 2,
            "Provider rules"), listOf(row.profileName, row.userInfo, row.updateInterval, row.supportURL,
            row.webPageURL, row.announce, row.announceURL, row.serversCount, row.routingProfileName))
        assertEquals(listOf("A@a.example", "B@b.example"), names(id))
        // fragmentation-enable 1 and the packets value land in preferences, and importing the
        // header's routing profile also turns routing on.
        assertEquals(listOf(true, "tlshello", true),
            prefs.values.value.run { listOf(fragmentationEnabled, fragmentPackets, routingEnabled) })

        val imported = routing.activeProfile()
        assertEquals("Provider rules", imported.name)
        val folder = routing.folderOf(imported)
        // Each geo file is downloaded into the imported profile's own folder, and its content must
        // equal what the loopback server served.
        assertEquals(listOf("GEOIP", "GEOSITE"), listOf("geoip.dat", "geosite.dat").map { File(folder, it).readText() })
    }

    @Test fun `refresh keeps the selection by name, a failed one changes nothing, remove deletes the servers`() {
        server.reply("/sub", "vless://u1@a.example:443#Alpha\nvless://u2@b.example:443#Beta")
        val id = add("/sub")
        runBlocking {
            val beta = configs.observeConfigs(id).first().single { it.name == "Beta" }
            configs.selectConfig(beta.id)
            // The selection reaches the config flow only after the database write, so this waits
            // for it for up to 5 s.
            withTimeout(5_000) { configs.config.first { it?.id == beta.id } }
        }
        // The old Beta's endpoint and position now belong to another server; the name wins.
        server.reply("/sub", "vless://u3@z.example:8443#Beta\nvless://u4@b.example:443#Other")
        assertTrue(runBlocking { repo.refreshSubscription(id) }.isSuccess)
        // A new ConfigRepository reads the selection back from the database. It is the new Beta at
        // z.example, so the name decided the match, not the endpoint or position.
        assertEquals("Beta@z.example", ConfigRepository(driver).config.value?.run { "$name@$address" })

        server.reply("/sub", "", status = 500)
        // A snapshot taken before the failing refresh; the equality after the 500 shows the row's
        // metadata was left alone.
        val before = runBlocking { local.getById(id) }
        assertTrue(runBlocking { repo.refreshSubscription(id) }.isFailure)
        assertEquals(before, runBlocking { local.getById(id) })
        assertEquals(listOf("Beta@z.example", "Other@b.example"), names(id))
        // A refused connection's failure still names the URL.
        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/dead" }
        val refused = runBlocking { repo.addSubscription(dead) }.exceptionOrNull()?.message.orEmpty()
        assertTrue(refused.startsWith("Could not fetch $dead: "), refused)

        runBlocking { repo.removeSubscription(id) }
        assertNull(runBlocking { local.getById(id) })
        assertEquals(emptyList(), names(id))
    }

    @Test fun `the auto-updater refreshes only the enabled subscriptions and routing profiles that are due`() {
        // Due times are worked out against this moment: fresh was updated just now with a 1 h
        // interval, while due was updated 2 h ago with the same interval.
        val now = System.currentTimeMillis()
        server.reply("/rules", """{"Name":"ignored","DirectIp":["10.9.0.0/16"],"Geoipurl":"","Geositeurl":""}""")
        runBlocking {
            routing.importProfile(RoutingProfile(name = "Remote rules", sourceURL = server.url("/rules"), updateInterval = 0,
                geoipURL = "", geositeURL = ""), autoSelect = false)
            routing.importProfile(RoutingProfile(name = "Later", sourceURL = server.url("/later")), autoSelect = false)
            listOf(
                Subscription(name = "fresh", url = server.url("/fresh"), lastUpdated = now, updateInterval = 3_600_000),
                Subscription(name = "due", url = server.url("/due"), lastUpdated = now - 7_200_000, updateInterval = 3_600_000),
                Subscription(name = "new", url = server.url("/new")),
                Subscription(name = "off", url = server.url("/off"), isEnabled = false),
            ).forEach { server.reply("/${it.name}", "vless://u@${it.name}.example:443#${it.name}"); local.insert(it) }
            // refreshDue decides what to fetch; the assertions below read the decision from the
            // server's hit counts.
            SubscriptionAutoUpdater(repo, routing).refreshDue()
        }
        // Only due, the never-updated new and Remote rules (interval 0) were fetched, once each.
        // fresh, the disabled off and Later got no request.
        assertEquals(mapOf("/due" to 1, "/new" to 1, "/rules" to 1), server.hits.toMap())
        // The served DirectIp list replaced the profile's rules while the stored name stayed
        // Remote rules, not the served name.
        assertEquals(listOf("10.9.0.0/16"), routing.profiles.value.single { it.name == "Remote rules" }.directIP)
    }
}
