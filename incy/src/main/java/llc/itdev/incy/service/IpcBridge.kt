package llc.itdev.incy.service

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.runBlocking

/**
 * Keeps the app to one instance. The first instance listens on a loopback port; a later start
 * sends it its link (or "__SHOW__"), waits until the first one has handled it, and exits.
 */
object IpcBridge {
    const val SHOW = "__SHOW__"
    private val port: Int get() = System.getProperty("incy.ipc.port")?.toIntOrNull() ?: 47831
    private val messages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    private val acks = LinkedBlockingQueue<Unit>()
    private var server: ServerSocket? = null

    fun events(): SharedFlow<String> = messages

    /** Confirms that the message last received was handled. */
    fun acknowledge() {
        acks.offer(Unit)
    }

    /** Starts listening; false when another instance already does. */
    @Synchronized
    fun listen(): Boolean {
        if (server != null) return true
        val socket = try {
            ServerSocket(port, 8, InetAddress.getLoopbackAddress())
        } catch (_: Exception) {
            return false
        }
        server = socket
        thread(isDaemon = true, name = "incy-ipc") {
            while (!socket.isClosed) {
                try {
                    socket.accept().use { client ->
                        client.soTimeout = 10_000
                        val message = client.getInputStream().bufferedReader().readLine() ?: return@use
                        acks.clear()
                        runBlocking { messages.emit(message) }
                        val handled = acks.poll(30, TimeUnit.SECONDS) != null
                        client.getOutputStream().write((if (handled) "OK\n" else "TIMEOUT\n").toByteArray())
                    }
                } catch (e: Exception) {
                    if (!socket.isClosed) AppLogger.warn("IPC", "IPC client failed: ${e.message}")
                }
            }
        }
        return true
    }

    /** Sends a message to the running instance; true once it acknowledged it. */
    fun send(message: String): Boolean = try {
        Socket(InetAddress.getLoopbackAddress(), port).use { s ->
            s.soTimeout = 35_000
            s.getOutputStream().write((message.replace("\n", " ") + "\n").toByteArray())
            s.getOutputStream().flush()
            s.getInputStream().bufferedReader().readLine() == "OK"
        }
    } catch (_: Exception) {
        false
    }

    fun close() {
        server?.close()
        server = null
    }
}
