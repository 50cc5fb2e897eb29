/*
 * Builds an outbound Windows Firewall kill switch by running netsh. engage first deletes earlier
 * rules, then adds allow rules for loopback, optional LAN ranges, the TUN range, the VPN server
 * and DNS servers, and adds the block-all rule last. isEngaged checks for the block rule, and
 * release deletes every rule by its fixed name. On other systems isEngaged returns false and
 * engage and release return success without running anything.
 */
package llc.itdev.incy.platform

import llc.itdev.incy.service.AppLogger
import java.util.concurrent.TimeUnit

class WinKillSwitch : VpnEngine {

    companion object {
        private const val TAG = "WinKillSw"
        private const val RULE_PREFIX = "IncyKillSwitch_"
        private const val RULE_BLOCK_ALL = "${RULE_PREFIX}Block_All"
        private const val RULE_ALLOW_LOOPBACK = "${RULE_PREFIX}Allow_Loopback"
        private const val RULE_ALLOW_LAN = "${RULE_PREFIX}Allow_LAN"
        private const val RULE_ALLOW_VPN = "${RULE_PREFIX}Allow_VPN"
        private const val RULE_ALLOW_DNS = "${RULE_PREFIX}Allow_DNS"
        private const val RULE_ALLOW_TUN = "${RULE_PREFIX}Allow_TUN"
        /**
         * Comma-joined so that netsh takes all four ranges as one remoteip list in a single rule.
         */
        private const val LAN_RANGES =
            "10.0.0.0/8,172.16.0.0/12,192.168.0.0/16,169.254.0.0/16"
        private const val TUN_RANGE = "198.18.0.0/15"
    }

    override fun isEngaged(): Boolean {
        if (!OsDetector.isWindows) return false
        return try {
            val result = runNetsh("advfirewall", "firewall", "show", "rule", "name=$RULE_BLOCK_ALL")
            // Both conditions must hold: a zero exit code and the rule name echoed back in the
            // output.
            result.exitCode == 0 && result.output.contains(RULE_BLOCK_ALL, ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Synchronized with release so that one call cannot delete rules while the other is still
     * adding them.
     */
    @Synchronized
    override fun engage(
        serverIp: String?,
        serverPort: Int,
        allowLan: Boolean,
        dnsServers: List<String>
    ): Result<Unit> {
        if (!OsDetector.isWindows) {
            return Result.success(Unit)
        }

        return try {
            // Clearing first means a repeated engage replaces the earlier rule set instead of
            // adding a second copy.
            removeAllRules()

            addAllowRule(RULE_ALLOW_LOOPBACK, "127.0.0.0/8")

            if (allowLan) {
                addAllowRule(RULE_ALLOW_LAN, LAN_RANGES)
            }

            addAllowRule(RULE_ALLOW_TUN, TUN_RANGE)

            if (!serverIp.isNullOrBlank()) {
                // The server is allowed as a /32 on the one port for both TCP and UDP; with a null
                // or blank serverIp, no server rule is added.
                addAllowRule("${RULE_ALLOW_VPN}_TCP", "$serverIp/32", serverPort.toString(), "TCP")
                addAllowRule("${RULE_ALLOW_VPN}_UDP", "$serverIp/32", serverPort.toString(), "UDP")
            }

            if (dnsServers.isNotEmpty()) {
                addAllowRule(RULE_ALLOW_DNS, dnsServers.joinToString(","), "53", "UDP")
            }

            // Added last, so a failing allow rule throws before any blocking starts.
            addBlockRule(RULE_BLOCK_ALL)

            AppLogger.info(TAG, "Kill switch engaged (server=$serverIp:$serverPort, lan=$allowLan, dns=${dnsServers.size})")
            Result.success(Unit)
        } catch (e: Exception) {
            AppLogger.error(TAG, "engage failed: ${e.message}")
            // Rolls back any partially added rules; a rollback error is swallowed so that the
            // original exception is the one returned.
            try { removeAllRules() } catch (e1: Exception) {}
            Result.failure(e)
        }
    }

    @Synchronized
    override fun release(): Result<Unit> {
        if (!OsDetector.isWindows) {
            return Result.success(Unit)
        }

        return try {
            // removeAllRules ignores netsh results, so release succeeds even when no rules
            // existed.
            removeAllRules()
            AppLogger.info(TAG, "Kill switch released")
            Result.success(Unit)
        } catch (e: Exception) {
            AppLogger.error(TAG, "release failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * A nonzero netsh exit becomes an IllegalStateException carrying at most 300 characters of
     * output, which engage catches.
     */
    private fun addAllowRule(
        name: String,
        remoteIp: String,
        remotePort: String? = null,
        protocol: String? = null
    ) {
        val args = mutableListOf(
            "advfirewall", "firewall", "add", "rule",
            "name=$name",
            "dir=out",
            "action=allow",
            "enable=yes",
            "remoteip=$remoteIp"
        )
        if (remotePort != null) args.add("remoteport=$remotePort")
        if (protocol != null) args.add("protocol=$protocol")

        val result = runNetsh(*args.toTypedArray())
        if (result.exitCode != 0) {
            throw IllegalStateException("netsh add allow rule '$name' failed: ${result.output.take(300)}")
        }
    }

    private fun addBlockRule(name: String) {
        val result = runNetsh(
            "advfirewall", "firewall", "add", "rule",
            "name=$name",
            "dir=out",
            "action=block",
            "enable=yes",
            "remoteip=any"
        )
        if (result.exitCode != 0) {
            throw IllegalStateException("netsh add block rule '$name' failed: ${result.output.take(300)}")
        }
    }

    private fun removeAllRules() {
        // Must list every name that engage can create, including the _TCP and _UDP suffixes, or
        // that rule survives release.
        val rulesToRemove = listOf(
            RULE_BLOCK_ALL,
            RULE_ALLOW_LOOPBACK,
            RULE_ALLOW_LAN,
            RULE_ALLOW_TUN,
            "${RULE_ALLOW_VPN}_TCP",
            "${RULE_ALLOW_VPN}_UDP",
            RULE_ALLOW_DNS
        )
        // Results are ignored: a rule that does not exist simply fails to delete
        for (ruleName in rulesToRemove) {
            runNetsh("advfirewall", "firewall", "delete", "rule", "name=$ruleName")
        }
    }

    private data class NetshResult(val exitCode: Int, val output: String)

    /**
     * Never throws: a launch failure or timeout is reported as exit code -1 with a message as
     * output.
     */
    private fun runNetsh(vararg args: String): NetshResult {
        return try {
            val command = mutableListOf("netsh")
            command.addAll(args)
            val process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()
            // readText blocks until netsh closes its output, so the 15-second limit only bounds
            // the wait after that.
            val output = process.inputStream.bufferedReader().readText()
            val completed = process.waitFor(15, TimeUnit.SECONDS)
            if (!completed) {
                process.destroyForcibly()
                return NetshResult(-1, "netsh timed out")
            }
            NetshResult(process.exitValue(), output)
        } catch (e: Exception) {
            NetshResult(-1, e.message ?: "unknown error")
        }
    }
}
