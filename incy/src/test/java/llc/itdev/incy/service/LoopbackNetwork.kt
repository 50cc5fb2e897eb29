/*
 * Builds the program's repositories and ServersViewModel on a new temp database and puts a real
 * VLESS server and small web servers on loopback. Tests call startVlessServer and startWeb, then
 * addServer to store a link to that server with the shared uuid, then connect and disconnect. Both
 * of those go through the view model and wait for its state. close undoes it all: it disconnects
 * if still connected, stops v2ray and the web servers, closes the database, resets the
 * process-wide geo path and deletes the folder. fetchViaSocks and accepts probe ports from
 * outside.
 */
package llc.itdev.incy.service

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.IncyDatabase
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalDataSource
import llc.itdev.incy.data.remote.SubscriptionRemoteDataSource
import llc.itdev.incy.data.subscription.RoutingProfileRepository
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.platform.PlatformPaths
import llc.itdev.incy.presentation.viewmodel.AddContentViewModel
import llc.itdev.incy.presentation.viewmodel.ConfigRepository
import llc.itdev.incy.presentation.viewmodel.ServersViewModel

/**
 * The program's own classes on a fresh database, with a v2ray VLESS server and web servers on loopback.
 * The VLESS server sends from 127.0.0.3, and each web server answers with the caller's address,
 * so a page says whether it came through the server.
 */
class LoopbackNetwork : AutoCloseable {
    private val dir = Files.createTempDirectory("incy-conn").toFile()
    private val driver = IncyDatabase.open(File(dir, "incy.db"))
    private val configs = ConfigRepository(driver)
    val prefs = PreferencesManager(File(dir, "preferences.json"))
    val routing = RoutingProfileRepository(prefs, File(dir, "routing"))
    private val subscriptions = SubscriptionRepository(SubscriptionLocalDataSource(driver),
        SubscriptionRemoteDataSource(), configs, routing, prefs, null, null)
    val vm = ServersViewModel(configs, subscriptions, prefs, routing)
    /**
     * The same uuid is the server's only client id and the user id in the added link, so the
     * server accepts the program's connection.
     */
    private val uuid = UUID.randomUUID().toString()
    /**
     * Binding port 0 on loopback and closing the socket picks a free port, which v2ray is then
     * told to listen on.
     */
    private val serverPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    private val webs = mutableListOf<HttpServer>()
    private var server: Process? = null

    init {
        // bin/xray (the stats wrapper) is found under the resources folder.
        System.setProperty("compose.application.resources.dir", File("../stubs").canonicalPath)
    }

    fun startVlessServer() {
        val cfg = File(dir, "server.json")
        cfg.writeText("""{"inbounds":[{"listen":"127.0.0.1","port":$serverPort,"protocol":"vless",
            "settings":{"clients":[{"id":"$uuid"}],"decryption":"none"},"streamSettings":{"network":"tcp"}}],
            "outbounds":[{"protocol":"freedom","sendThrough":"127.0.0.3"}]}""")
        server = ProcessBuilder("v2ray", "-config", cfg.path).redirectErrorStream(true)
            .redirectOutput(File(dir, "server.log")).start()
        val end = System.currentTimeMillis() + 10_000
        // Polls every 100 ms until the port accepts, and throws IllegalStateException after 10 s.
        while (!accepts(serverPort)) { check(System.currentTimeMillis() < end) { "VLESS server did not start" }; Thread.sleep(100) }
    }

    /** A web server on [host]; returns its port. */
    fun startWeb(host: String): Int = HttpServer.create(InetSocketAddress(host, 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.remoteAddress.address.hostAddress.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
        // Kept in webs so close() can stop it.
        webs += this
    }.address.port

    /** Adds a server pointing at the VLESS server as a pasted link would. */
    suspend fun addServer(query: String = "type=tcp&security=none") = checkNotNull(
        AddContentViewModel(configs, subscriptions).submitText("vless://$uuid@127.0.0.1:$serverPort?$query#local"))

    suspend fun connect(mode: ConnectionMode): ConnectionState {
        prefs.setConnectionMode(mode)
        vm.connect()
        // Returns whichever of CONNECTED or ERROR comes first, so the caller can assert the
        // outcome; it waits at most 40 s.
        return withTimeout(40_000) { vm.connectionState.first { it == ConnectionState.CONNECTED || it == ConnectionState.ERROR } }
    }

    suspend fun disconnect() {
        vm.disconnect()
        withTimeout(20_000) { vm.connectionState.first { it == ConnectionState.DISCONNECTED } }
    }

    override fun close() {
        // VpnManager's state is shared by the whole process, so a test that failed while connected
        // is disconnected here before the next one starts.
        if (VpnManager.connectionState.value != ConnectionState.DISCONNECTED) runBlocking { disconnect() }
        // destroy asks v2ray to stop, and waitFor gives it up to 5 s to exit.
        server?.run { destroy(); waitFor(5, TimeUnit.SECONDS) }
        webs.forEach { it.stop(0) }
        driver.close()
        PlatformPaths.activeProfileGeoPath = null
        dir.deleteRecursively()
    }
}

/** GET through the program's SOCKS inbound. */
fun fetchViaSocks(url: String): String =
    (URL(url).openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808))) as HttpURLConnection).run {
        connectTimeout = 5000
        readTimeout = 5000
        // decodeToString reads the body as UTF-8.
        inputStream.use { it.readBytes().decodeToString() }
    }

fun accepts(port: Int) = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) } }.isSuccess
