/*
 * Feeds text to AddContentViewModel as the add screen does and checks what ends up in the
 * database. It covers full and malformed vless links, several links at once, JSON configs,
 * subscription URLs and text decoded from a QR image. saved() opens the database file with a
 * second driver, so the assertions see what a restart would read, not the view model's memory.
 * importTyped goes through setText, importConfig and the importResult flow, while submitText
 * returns an id directly.
 */
package llc.itdev.incy.presentation.viewmodel

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.IncyDatabase
import llc.itdev.incy.Loopback
import llc.itdev.incy.tempDir
import llc.itdev.incy.data.local.SubscriptionLocalDataSource
import llc.itdev.incy.data.remote.SubscriptionRemoteDataSource
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.domain.model.VLESSConfig

class AddContentViewModelTest {
    private val dir = tempDir("add")
    private val dbFile = File(dir, "incy.db")
    private val driver = IncyDatabase.open(dbFile)
    private val repo = ConfigRepository(driver)
    /**
     * The subscription repository shares repo and the driver, so servers from a subscription land
     * in the same table that saved() reads.
     */
    private val vm = AddContentViewModel(repo, SubscriptionRepository(SubscriptionLocalDataSource(driver),
        SubscriptionRemoteDataSource(), repo, null, null, null, null))

    @AfterTest fun cleanup() = driver.close()

    /** The rows as a fresh start reads them from the file. */
    private fun saved(): List<VLESSConfig> = IncyDatabase.open(dbFile).use { d ->
        runBlocking { ConfigRepository(d).configs().first() }
    }

    private fun importTyped(text: String): Result<String> = runBlocking {
        vm.setText(text)
        vm.importConfig()
        // importResult stays null until an import finishes; filterNotNull().first() waits up to 10
        // s for the outcome.
        withTimeout(10_000) { vm.importResult.filterNotNull().first() }
    }

    @Test fun `a link with every part is saved with all of them and selected`() {
        // Percent-encoded values must come out decoded: spx %2Fspider becomes /spider, path
        // %2Fws%3Fed%3D2048 becomes /ws?ed=2048, and the fragment My%20Server becomes My Server.
        val link = "vless://0b6e4c1a-2f3d-4e5f-8a9b-0c1d2e3f4a5b@example.com:8443?type=ws&security=reality" +
            "&sni=sni.example&fp=chrome&pbk=PubKey-1&sid=ab12&spx=%2Fspider&path=%2Fws%3Fed%3D2048" +
            "&host=cdn.example&serviceName=svc&flow=xtls-rprx-vision&encryption=mlkem768.native#My%20Server"
        assertTrue(importTyped(link).isSuccess)
        val expected = VLESSConfig(name = "My Server", address = "example.com", port = 8443,
            uuid = "0b6e4c1a-2f3d-4e5f-8a9b-0c1d2e3f4a5b", flow = "xtls-rprx-vision", encryption = "mlkem768.native",
            network = "ws", security = "reality", sni = "sni.example", fingerprint = "chrome", publicKey = "PubKey-1",
            shortId = "ab12", spiderX = "/spider", path = "/ws?ed=2048", host = "cdn.example", serviceName = "svc")
        val row = saved().single()
        // The row's id is made when it is saved, so copying the expected id in compares every
        // other field.
        assertEquals(expected, row.copy(id = expected.id))
        // A repository opened fresh on the file reports this row as selected, so the selection was
        // written to disk.
        IncyDatabase.open(dbFile).use { assertEquals(row.id, ConfigRepository(it).config.value?.id) }
    }

    @Test fun `a malformed link saves nothing, several links save several rows`() {
        // This link has a short user id and no port; the import must fail with a message starting
        // "Malformed vless link" and write nothing.
        val refused = importTyped("vless://0b6e4c1a@example.com?type=ws")
        assertTrue(refused.exceptionOrNull()?.message.orEmpty().startsWith("Malformed vless link"))
        assertEquals(emptyList(), saved())

        // CRLF line ends and a trailing newline still give exactly rows A and B. The value
        // returned is the id that the selection must reach below.
        val ids = runBlocking { vm.submitText("vless://u1@a.example:443#A\r\nvless://u2@b.example:444#B\n") }
        assertEquals(listOf("A", "B"), saved().map { it.name })
        // The selection reaches the repository's flow after the database write.
        assertEquals(ids, runBlocking { withTimeout(5_000) { repo.config.first { it?.id == ids } } }?.id)
    }

    @Test fun `a JSON config becomes a server that keeps the raw JSON`() {
        val json = """{"remarks":"Raw","outbounds":[{"protocol":"vless","settings":{"vnext":[
            {"address":"j.example","port":2053,"users":[{"id":"u-json"}]}]}},{"protocol":"freedom"}]}"""
        assertTrue(importTyped(json).isSuccess)
        val row = saved().single()
        // The port becomes a string so that one list can hold every field. The stored protocol is
        // JSON and rawJson keeps the pasted text exactly.
        assertEquals(listOf("Raw", "j.example", "2053", "u-json", "JSON", json),
            listOf(row.name, row.address, "${row.port}", row.uuid, row.protocol.name, row.rawJson))
    }

    @Test fun `a subscription URL adds the served servers, one that fails gives null`() = Loopback().use { server ->
        val links = "vless://u1@a.example:443#A\nvless://u2@b.example:443#B"
        server.reply("/sub", Base64.getEncoder().encodeToString(links.toByteArray()))
        val id = runBlocking { vm.submitText(server.url("/sub")) }
        // Both served servers carry the returned id as their subscriptionId, so for a URL
        // submitText returns the subscription's id.
        assertEquals(listOf(id, id), saved().map { it.subscriptionId })
        // Loopback answers the unset /gone path with 404, and submitText then returns null.
        assertNull(runBlocking { vm.submitText(server.url("/gone")) })
    }

    @Test fun `the detected type follows the text`() {
        // Outer spaces and a blank line still count as several links. Mixing a link with a URL
        // gives UNKNOWN, and so does text that only starts like JSON.
        mapOf(
            "vless://u@a.example:1" to ConfigType.VLESS_LINK,
            " vless://u@a.example:1\n\nvless://u@b.example:2 " to ConfigType.MULTIPLE_CONFIGS,
            "{\"outbounds\":[]}" to ConfigType.JSON_CONFIG,
            "https://provider.example/sub/abc" to ConfigType.SUBSCRIPTION,
            "vless://u@a.example:1\nhttps://provider.example/sub" to ConfigType.UNKNOWN,
            "{not json" to ConfigType.UNKNOWN,
        ).forEach { (text, type) -> vm.setText(text); assertEquals(type, vm.detectedConfigType.value, text) }
    }

    @Test fun `a QR image decodes to its link as the Scan QR button reads it`() {
        val link = "vless://0b6e4c1a@qr.example:443?security=tls#QR"
        val file = File(dir, "qr.png")
        // The link is written as a 300×300 QR PNG and read back from disk, so decoding works on a
        // real image file.
        ImageIO.write(MatrixToImageWriter.toBufferedImage(
            QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 300, 300)), "png", file)
        val source = BufferedImageLuminanceSource(ImageIO.read(file))
        vm.setText(MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
        assertEquals(link, vm.rawText.value)
        assertEquals(ConfigType.VLESS_LINK, vm.detectedConfigType.value)
    }
}
