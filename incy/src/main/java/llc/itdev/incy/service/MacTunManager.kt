/*
 * Implements TunController by only tracking a running flag in a StateFlow. start sets it true and
 * reports success, stop sets it false, and destroy blocks the calling thread until stop finishes.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import llc.itdev.incy.platform.TunController

class MacTunManager : TunController {
    companion object {
        /**
         * Returns whatever XrayHelper.tunName holds.
         */
        fun getBackendName(): String? = XrayHelper.tunName
    }

    private val runningState = MutableStateFlow(false)
    override val isRunning: StateFlow<Boolean> = runningState.asStateFlow()

    override suspend fun start(
        socksPort: Int,
        serverAddress: String,
        useFragmentation: Boolean,
        logLevel: String,
        socksUsername: String?,
        socksPassword: String?,
        preferredIPType: String
    ): Result<Unit> {
        runningState.value = true
        return Result.success(Unit)
    }

    override suspend fun stop() {
        runningState.value = false
    }

    override fun destroy() {
        // runBlocking lets the non-suspending destroy call the suspending stop.
        kotlinx.coroutines.runBlocking {
            stop()
        }
    }
}
