/*
 * Handles strings that arrive over IPC. The SHOW message is only acknowledged. Any other string is
 * logged, passed to DeepLinkHandler, and acknowledged after handling returns.
 */
package llc.itdev.incy

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.IpcBridge

internal class IpcLinkCollector(
    private val linkHandler: DeepLinkHandler
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        if (value == IpcBridge.SHOW) {
            IpcBridge.acknowledge()
            return
        }
        AppLogger.info("Main", "Processing deep link from IPC: $value")
        linkHandler.handle(value)
        IpcBridge.acknowledge()
    }
}
