package llc.itdev.incy.platform

import kotlinx.coroutines.flow.StateFlow

/**
 * Brings the TUN side of a connection up and down once xray runs.
 */
interface TunController {
    val isRunning: StateFlow<Boolean>

    suspend fun start(
        socksPort: Int,
        serverAddress: String,
        useFragmentation: Boolean,
        logLevel: String,
        socksUsername: String?,
        socksPassword: String?,
        preferredIPType: String
    ): Result<Unit>

    suspend fun stop()

    fun destroy()

    companion object {
        const val TUN_DEVICE = "tun_incy"
    }
}
