/*
 * Plays both sides of the single-instance handoff in one process. It starts the IPC listener on a
 * free port as the first instance would, then sends a vless link and a SHOW request as a second
 * start would. Two collectors, built as main() and AppContent build them, turn those events into a
 * saved server and a restored window. The collectors run in the same runBlocking scope and are
 * cancelled at the end, and the finally block closes the bridge and clears the port property even
 * when an assertion fails.
 */
package llc.itdev.incy

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.WindowState
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.presentation.viewmodel.ConfigRepository
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.IpcBridge

class SingleInstanceTest {
    @Test
    fun `a second start's link is imported by the first and a show request restores its window`() = KoinTestApp().use { app ->
        System.setProperty("incy.ipc.port", ServerSocket(0).use { it.localPort }.toString())
        assertTrue(IpcBridge.listen())
        val windowState = WindowState(isMinimized = true)
        val visible = mutableStateOf(false)
        try {
            runBlocking {
                // As main() and AppContent collect the bridge's events.
                launch(start = CoroutineStart.UNDISPATCHED) {
                    IpcBridge.events().collect(IpcLinkCollector(DeepLinkHandler(app.koin.get())))
                }
                launch(start = CoroutineStart.UNDISPATCHED) {
                    IpcBridge.events().collect(WindowEventCollector(windowState, visible, mutableStateOf(0)))
                }
                val link = "vless://0f6c1d1e-4a7a-4c1e-9f00-3b1e2c5d6e7f@127.0.0.1:8443?type=tcp#from-ipc"
                // send does blocking socket work, so it runs on the IO dispatcher and leaves the
                // runBlocking thread free for the collectors.
                assertTrue(withContext(Dispatchers.IO) { IpcBridge.send(link) })
                // The saved server reaches the repository's flow after the database write.
                withTimeout(5_000) { app.koin.get<ConfigRepository>().configs().first { list -> list.any { it.name == "from-ipc" } } }

                // Hiding and minimizing the window again means that only the SHOW event can end
                // the wait loop below.
                visible.value = false
                windowState.isMinimized = true
                assertTrue(withContext(Dispatchers.IO) { IpcBridge.send(IpcBridge.SHOW) })
                // Polls every 20 ms until the window is both visible and not minimized, and fails
                // after 5 s.
                withTimeout(5_000) { while (!visible.value || windowState.isMinimized) delay(20) }
                // The two collectors never finish on their own, so runBlocking would not return
                // without this cancel.
                coroutineContext.cancelChildren()
            }
        } finally {
            IpcBridge.close()
            System.clearProperty("incy.ipc.port")
        }
    }
}
