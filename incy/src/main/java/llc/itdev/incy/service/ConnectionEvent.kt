package llc.itdev.incy.service

/**
 * What a connection attempt reports to the user.
 */
sealed class ConnectionEvent(val message: String) {
    class ConnectionFailed(message: String) : ConnectionEvent(message)
    class ConfigInvalid(message: String) : ConnectionEvent(message)
    /** TUN setup failed; TUN mode is switched off. */
    class SetupFailed(message: String) : ConnectionEvent(message)
    class CoreCrashed(message: String) : ConnectionEvent(message)
    class Warning(message: String) : ConnectionEvent(message)
    class Info(message: String) : ConnectionEvent(message)

    companion object {
        /** The event for a VpnManager error message: TUN start failures are setup failures. */
        fun fromError(message: String): ConnectionEvent = when {
            message.startsWith("Failed to start TUN") || message.startsWith("TUN setup") ||
                message.startsWith("Failed to start xray helper") -> SetupFailed(message)
            message.startsWith("Invalid configuration") -> ConfigInvalid(message)
            else -> ConnectionFailed(message)
        }
    }
}

/**
 * The tunnel needs administrator rights that this process lacks.
 */
class NotElevatedException : Exception("Administrator rights are required for TUN mode")
