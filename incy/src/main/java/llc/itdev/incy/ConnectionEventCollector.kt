/*
 * Turns each connection event from the VPN service into a message shown to the user through
 * EventDispatcher, passing on the event's own text. SetupFailed is the only event that also
 * changes stored state.
 */
package llc.itdev.incy

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.service.ConnectionEvent
import llc.itdev.incy.dialogs.EventDispatcher

internal class ConnectionEventCollector(
    private val preferencesManager: PreferencesManager
) : FlowCollector<ConnectionEvent> {

    override suspend fun emit(value: ConnectionEvent) {
        // Warnings and info are shown as such. Every other event is reported as an error.
        when (value) {
            is ConnectionEvent.ConnectionFailed -> {
                EventDispatcher.showError(value.message)
            }
            is ConnectionEvent.ConfigInvalid -> {
                EventDispatcher.showError(value.message)
            }
            is ConnectionEvent.SetupFailed -> {
                // TUN mode is switched off in preferences before the error appears, so the stored
                // setting is already off when the user reads the message.
                preferencesManager.setTunModeEnabled(false)
                EventDispatcher.showError(value.message)
            }
            is ConnectionEvent.CoreCrashed -> {
                EventDispatcher.showError(value.message)
            }
            is ConnectionEvent.Warning -> {
                EventDispatcher.showWarning(value.message)
            }
            is ConnectionEvent.Info -> {
                EventDispatcher.showInfo(value.message)
            }
        }
    }
}
