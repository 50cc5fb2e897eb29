package llc.itdev.incy

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createTempDirectory

/**
 * A fresh folder, deleted when the JVM exits: ConfigRepository's flows re-read the database in the
 * background and would recreate a file deleted under them.
 */
fun tempDir(prefix: String): File = createTempDirectory(prefix).toFile().also { dir ->
    Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() })
}

/** An HTTP server on 127.0.0.1 that answers each path as the test sets it and counts the requests. */
class Loopback : AutoCloseable {
    class Reply(val body: String, val status: Int, val headers: Map<String, String>)

    private val replies = ConcurrentHashMap<String, Reply>()
    val hits = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits.merge(ex.requestURI.path, 1, Int::plus)
            val r = replies[ex.requestURI.path] ?: Reply("", 404, emptyMap())
            r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val bytes = r.body.toByteArray()
            ex.sendResponseHeaders(r.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun reply(path: String, body: String, status: Int = 200, headers: Map<String, String> = emptyMap()) {
        replies[path] = Reply(body, status, headers)
    }

    override fun close() = server.stop(0)
}
