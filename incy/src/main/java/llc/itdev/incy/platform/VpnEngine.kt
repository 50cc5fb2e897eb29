/*
 * Abstracts engaging and releasing the VPN, reporting each outcome as a Result.
 */
package llc.itdev.incy.platform

interface VpnEngine {
    fun engage(serverIp: String?, serverPort: Int, allowLan: Boolean, dnsServers: List<String> = emptyList()): Result<Unit>
    fun release(): Result<Unit>
    fun isEngaged(): Boolean
}
