package llc.itdev.incy.domain.model

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, RECONNECTING, ERROR }

enum class ConnectionMode { TUN, SYSTEM_PROXY, PROXY_ONLY }

/**
 * Bytes per second over the last polling tick.
 */
data class TrafficStats(val uplinkSpeed: Long = 0, val downlinkSpeed: Long = 0)
