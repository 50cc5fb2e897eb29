/*
 * Shows a notification as a balloon on the first existing system tray icon, or prints it to
 * standard error with a "[Notification]" prefix when there is no tray, no icon or any exception;
 * the three shortcuts all route through showNotification.
 */
package llc.itdev.incy.platform

object DesktopNotifier : Notifier {
    override fun showNotification(title: String, message: String, urgency: String) {
        try {
            if (java.awt.SystemTray.isSupported()) {
                val tray = java.awt.SystemTray.getSystemTray()
                val icons = tray.trayIcons
                // Only an icon that other code has already added can carry the balloon, so an
                // empty tray falls through to stderr.
                if (icons.isNotEmpty()) {
                    // "critical" maps to ERROR, "low" to INFO, and any other string to NONE.
                    val type = when (urgency) {
                        "critical" -> java.awt.TrayIcon.MessageType.ERROR
                        "low" -> java.awt.TrayIcon.MessageType.INFO
                        else -> java.awt.TrayIcon.MessageType.NONE
                    }
                    icons[0].displayMessage(title, message, type)
                    return
                }
            }
            System.err.println("[Notification] $title: $message")
        } catch (e: Exception) {
            System.err.println("[Notification] $title: $message")
        }
    }
    override fun showConnected(serverName: String) = showNotification("INCY Connected", "Connected to $serverName")
    override fun showDisconnected() = showNotification("INCY Disconnected", "VPN connection stopped")
    override fun showError(message: String) = showNotification("INCY Error", message, "critical")
}
