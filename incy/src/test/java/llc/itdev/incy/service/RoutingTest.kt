/*
 * Checks that routing profiles shape both the generated xray config and the real traffic. A custom
 * profile shared as a URL-safe string must send one host direct and the rest through the server.
 * Each built-in preset must connect and keep loopback direct. ConfigBuilder must order its rules
 * by the profile's route order and add only the api rule when there is no profile. The first two
 * tests make real connections through LoopbackNetwork, while the last only builds the JSON and
 * reads each rule's outboundTag.
 */
package llc.itdev.incy.service

import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.RouteOrder
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONObject

class RoutingTest {
    private val net = LoopbackNetwork()

    @AfterTest fun close() = net.close()

    @Test
    fun `a share-string profile, imported and active, sends one host direct and the rest through the server`() = runBlocking {
        net.startVlessServer()
        val proxied = net.startWeb("127.0.0.1")
        val direct = net.startWeb("127.0.0.2")
        // The > and ? characters in the name make the URL-safe encoding contain the '-' and '_'
        // that the assertion below checks.
        val profile = RoutingProfile.createCustom("Split >>>>> ?????")
            .copy(directIP = listOf("127.0.0.2/32"), bypassPrivateIPs = false)
        val json = Json { encodeDefaults = true }.encodeToString(RoutingProfile.serializer(), profile)
        val share = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        // A length that is not a multiple of 4 shows the padding was dropped, so decodeShareString
        // has to accept unpadded URL-safe input.
        assertTrue('-' in share && '_' in share && share.length % 4 != 0)
        // assertNotNull returns the decoded profile and fails the test if decoding gave null;
        // autoSelect makes it the active profile.
        net.routing.importProfile(assertNotNull(RoutingProfile.decodeShareString(share)), autoSelect = true)
        net.prefs.setRoutingEnabled(true)
        net.addServer()
        assertEquals(ConnectionState.CONNECTED, net.connect(ConnectionMode.PROXY_ONLY), net.vm.error.value)
        // Through the server the web server sees 127.0.0.3; directly it sees 127.0.0.1.
        assertEquals("127.0.0.3", fetchViaSocks("http://127.0.0.1:$proxied/"))
        assertEquals("127.0.0.1", fetchViaSocks("http://127.0.0.2:$direct/"))
    }

    @Test
    fun `each built-in preset connects, its geo lists read from the bin folder, and loopback goes direct`() = runBlocking {
        net.startVlessServer()
        val web = net.startWeb("127.0.0.1")
        net.prefs.setRoutingEnabled(true)
        net.addServer()
        for (preset in RoutingProfile.getPresets()) {
            // Each preset is selected before connecting, and the disconnect at the end of the loop
            // makes the next connect start from DISCONNECTED.
            net.routing.select(preset.id)
            assertEquals(ConnectionState.CONNECTED, net.connect(ConnectionMode.PROXY_ONLY), "${preset.name}: ${net.vm.error.value}")
            assertEquals("127.0.0.1", fetchViaSocks("http://127.0.0.1:$web/"))
            net.disconnect()
        }
    }

    @Test
    fun `rules follow the profile's route order and routing off adds none`() {
        val profile = RoutingProfile.createCustom("Order").copy(bypassPrivateIPs = false,
            blockDomains = listOf("domain:ads.test"), proxyIP = listOf("10.1.0.0/16"), directDomains = listOf("domain:home.test"))
        fun tags(p: RoutingProfile?): List<String> {
            // ConfigBuilder.build returns the config as JSON text, and this keeps only each
            // routing rule's outboundTag, in order.
            val rules = JSONObject(ConfigBuilder.build(VLESSConfig(address = "127.0.0.1", uuid = "u"), p))
                .getJSONObject("routing").getJSONArray("rules")
            return (0 until rules.length()).map { rules.getJSONObject(it).getString("outboundTag") }
        }
        // The default order puts block, proxy and direct after api, DIRECT_PROXY_BLOCK reverses
        // those three, and a null profile leaves only api.
        assertEquals(listOf("api", "block", "proxy", "direct"), tags(profile))
        assertEquals(listOf("api", "direct", "proxy", "block"), tags(profile.copy(routeOrder = RouteOrder.DIRECT_PROXY_BLOCK)))
        assertEquals(listOf("api"), tags(null))
    }
}
