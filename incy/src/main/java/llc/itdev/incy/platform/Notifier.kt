/*
 * Abstracts user notifications: a generic message with urgency, plus connection-state and error
 * shortcuts.
 */
package llc.itdev.incy.platform

interface Notifier {
    fun showNotification(title: String, message: String, urgency: String = "normal")
    fun showConnected(serverName: String)
    fun showDisconnected()
    fun showError(message: String)
}
