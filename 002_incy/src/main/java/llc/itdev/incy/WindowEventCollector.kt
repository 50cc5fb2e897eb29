package llc.itdev.incy

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import llc.itdev.incy.service.IpcBridge

internal suspend fun collectIpcEvents(
    windowState: WindowState,
    visibleState: MutableState<Boolean>,
    statusCounter: MutableState<Int>
) {
    val bridgeEvents = IpcBridge.events()
    // Suspends for as long as the bridge flow runs. Cancelling the caller stops collection.
    bridgeEvents.collect(WindowEventCollector(windowState, visibleState, statusCounter))
}
