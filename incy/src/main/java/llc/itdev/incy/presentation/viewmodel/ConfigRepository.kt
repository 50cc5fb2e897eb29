/*
 * Keeps the servers table behind flows and suspend writes. rows re-runs the all-servers query
 * whenever the table changes, and config and configs are both derived from it. Each write runs on
 * Dispatchers.IO through io. Selection is a single UPDATE that leaves at most one row active,
 * followed by a manual notify so the flows update. Rows and configs are converted both ways, and
 * columns that VLESSConfig has no field for are copied from the existing row.
 */
package llc.itdev.incy.presentation.viewmodel

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext
import llc.itdev.incy.Server
import llc.itdev.incy.ServerQueries
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * The saved servers and the selected one. The selection is the row whose isActive is 1, so it is
 * kept in the database across restarts.
 */
class ConfigRepository(private val driver: SqlDriver) {
    private val queries = ServerQueries(driver)
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The seed value is queried synchronously at construction, so config has a real value before
     * the first emission, at the cost of a blocking read on the constructing thread.
     */
    private val rows: StateFlow<List<Server>> = queries.getAllServers().asFlow().mapToList(Dispatchers.IO)
        .stateIn(scope, SharingStarted.Eagerly, queries.getAllServers().executeAsList())

    /** The selected server, or null when none is. */
    val config: StateFlow<VLESSConfig?> = rows.map { list -> list.firstOrNull { it.isActive == 1L }?.toConfig() }
        .stateIn(scope, SharingStarted.Eagerly, rows.value.firstOrNull { it.isActive == 1L }?.toConfig())

    /** Every server: manual ones first, then each subscription's. */
    fun configs(): Flow<List<VLESSConfig>> = rows.map { list -> list.map { it.toConfig() } }

    /**
     * This is the same StateFlow as config, only typed as a Flow.
     */
    fun observeSelectedConfig(): Flow<VLESSConfig?> = config

    /**
     * This is its own query, so it emits only when that subscription's rows change and does not go
     * through rows.
     */
    fun observeConfigs(subscriptionId: String): Flow<List<VLESSConfig>> =
        queries.getServersBySubscription(subscriptionId).asFlow().mapToList(Dispatchers.IO)
            .map { list -> list.map { it.toConfig() } }

    /** Writes the server's fields into its row and makes it the selected one. */
    suspend fun saveConfig(config: VLESSConfig) = io {
        // The existing row, or null for a new id, is passed in so unmapped columns and the order
        // index survive the write.
        queries.insertServer(config.toServer(queries.getServerById(config.id).executeAsOneOrNull(), active = true))
        // Writing isActive 1 alone could leave another row active too; select clears every other
        // row.
        select(config.id)
    }

    /** Adds servers; the first becomes the selected one when none is selected (also in replaceConfigs). */
    suspend fun addConfigs(configs: List<VLESSConfig>) = io {
        // Counted before inserting, so new rows go after the existing ones; with 5 rows and 2 new
        // configs they get order 5 and 6.
        val base = queries.getAllServers().executeAsList().size
        // The inserts run in one transaction, so either all of them are written or none are.
        queries.transaction {
            configs.forEachIndexed { i, c -> queries.insertServer(c.toServer(null, false, (base + i).toLong())) }
        }
        selectFirstIfNone(configs)
    }

    suspend fun replaceConfigs(subscriptionId: String, configs: List<VLESSConfig>) = io {
        // Only a list with no selection at all gets one; a replaced selection is the caller's to move.
        val noneSelected = queries.getAllServers().executeAsList().none { it.isActive == 1L }
        // Delete and reinsert happen together; each config's own position becomes its orderIndex.
        queries.transaction {
            queries.deleteBySubscription(subscriptionId)
            configs.forEach { c ->
                queries.insertServer(c.copy(subscriptionId = subscriptionId).toServer(null, false, c.position.toLong()))
            }
        }
        // noneSelected was captured before the delete, so a selection removed by this replace does
        // not get a new one here.
        if (noneSelected) selectFirstIfNone(configs)
    }

    private fun selectFirstIfNone(configs: List<VLESSConfig>) {
        // Does nothing for an empty list or when some row is already active.
        if (configs.isNotEmpty() && queries.getAllServers().executeAsList().none { it.isActive == 1L }) {
            select(configs.first().id)
        }
    }

    suspend fun selectConfig(id: String) = io { select(id) }

    suspend fun deleteConfig(id: String) = io { queries.deleteServer(id) }

    suspend fun deleteConfigs(subscriptionId: String) = io { queries.deleteBySubscription(subscriptionId) }

    private fun select(id: String) {
        // Sets 1 on the matching row and 0 on every other row; an id matching no row leaves
        // nothing selected.
        driver.execute(null, "UPDATE servers SET isActive = CASE WHEN id = ? THEN 1 ELSE 0 END", 1) { bindString(0, id) }
        // The raw statement bypasses the generated queries, so the table's listeners are notified
        // here; that makes rows and every flow built on it query again.
        driver.notifyListeners("servers")
    }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * Only "json" maps to JSON and any other value maps to VLESS; toServer writes
     * protocol.name.lowercase(), so JSON is read back unchanged.
     */
    private fun Server.toConfig() = VLESSConfig(
        id = id, name = name, address = address, port = port.toInt(), uuid = uuid,
        protocol = if (proxyProtocol == "json") VLESSConfig.Protocol.JSON else VLESSConfig.Protocol.VLESS,
        flow = flow, encryption = encryption, network = network, security = security, sni = sni,
        fingerprint = fingerprint, publicKey = publicKey, shortId = shortId, spiderX = spiderX, path = path,
        host = host, serviceName = serviceName, rawJson = fullConfigJson, subscriptionId = subscriptionId,
        position = orderIndex.toInt()
    )

    /** Columns the config has no field for keep the existing row's values. */
    private fun VLESSConfig.toServer(old: Server?, active: Boolean, order: Long = old?.orderIndex ?: 0) = Server(
        id, name, address, port.toLong(), protocol.name.lowercase(), uuid, old?.password, old?.method, flow,
        encryption, old?.alterId, network, security, sni, fingerprint, publicKey, shortId, spiderX, path, host,
        serviceName, old?.authority, old?.alpn, old?.headerType, old?.xhttpMode, old?.xhttpExtra, old?.kcpSeed,
        old?.quicSecurity, old?.quicKey, old?.finalmask, old?.pinnedPeerCertSha256, old?.verifyPeerCertByName,
        old?.echConfigList, old?.mldsa65Verify, old?.hy2Obfs, old?.hy2ObfsPassword, old?.hy2UpMbps,
        old?.hy2DownMbps, old?.wgAddress, old?.wgReserved, old?.wgMtu, old?.wgPresharedKey, old?.wgAllowedIPs,
        old?.wgPersistentKeepalive, old?.wgDns, old?.noises, if (active) 1L else old?.isActive ?: 0L,
        old?.customDescription, rawJson, subscriptionId, old?.latency, old?.lastConnected,
        old?.createdAt ?: System.currentTimeMillis(), order
    )
}
