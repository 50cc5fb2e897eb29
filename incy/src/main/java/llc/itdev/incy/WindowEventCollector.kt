package llc.itdev.incy

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import java.awt.Frame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import llc.itdev.incy.service.IpcBridge

internal suspend fun collectIpcEvents(
    windowState: WindowState,
    visibleState: MutableState<Boolean>,
    statusCounter: MutableState<Int>
) {
    // Suspends for as long as the bridge flow runs. Cancelling the caller stops collection.
    IpcBridge.events().collect(WindowEventCollector(windowState, visibleState, statusCounter))
}

/**
 * Any message from a second start brings the window back: visible, not minimized, and counted in
 * statusCounter.
 */
internal class WindowEventCollector(
    private val windowState: WindowState,
    private val visibleState: MutableState<Boolean>,
    private val statusCounter: MutableState<Int>
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        visibleState.value = true
        windowState.isMinimized = false
        statusCounter.value += 1
        // Once the window is shown again, raise it above the others.
        delay(150)
        withContext(Dispatchers.Swing) {
            Frame.getFrames().filter { it.isVisible && it.title == "INCY" }.forEach { it.toFront() }
        }
    }
}
