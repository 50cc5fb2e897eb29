/*
 * Turns user actions on servers into repository writes and VpnManager calls, and passes
 * VpnManager's state and the repositories' lists through to the UI. connect resolves the server,
 * builds the xray JSON with the routing profile when routing is on, and hands it to VpnManager
 * with fixed local addresses. select and save store through applyConfig; select also reconnects
 * when a different server is live. The actions that launch work return the Job from their own
 * scope.
 */
package llc.itdev.incy.presentation.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import llc.itdev.incy.applyConfig
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.RoutingProfileRepository
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.dialogs.EventDispatcher
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.TrafficStats
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.findConfig
import llc.itdev.incy.platform.TunController
import llc.itdev.incy.service.ConfigBuilder
import llc.itdev.incy.service.VpnManager

/**
 * The servers and the connection: select, edit, delete, connect and disconnect.
 */
class ServersViewModel(
    private val configRepository: ConfigRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val preferences: PreferencesManager,
    private val routingRepository: RoutingProfileRepository,
) {
    /**
     * Each action launches here, so a failing one does not cancel the others.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    val connectionState: StateFlow<ConnectionState> = VpnManager.connectionState
    val traffic: StateFlow<TrafficStats> = VpnManager.traffic
    val error: StateFlow<String?> = VpnManager.error
    val connectedConfig: StateFlow<VLESSConfig?> = VpnManager.currentConfig
    val servers: Flow<List<VLESSConfig>> = configRepository.configs()
    val subscriptions: Flow<List<Subscription>> = subscriptionRepository.subscriptions

    /** Connects the server with this id, the selected one for null. */
    suspend fun connect(targetId: String? = null) {
        // When no server is found, the call returns without reporting anything.
        val config = findConfig(targetId, configRepository) ?: return
        // One snapshot of the preferences is used for the whole call, so the mode, kill switch and
        // LAN setting agree with each other.
        val prefs = preferences.values.value
        val json = try {
            ConfigBuilder.build(config, routing(), prefs.connectionMode == ConnectionMode.TUN)
        } catch (e: Exception) {
            // The "Invalid configuration" prefix is what ConnectionEvent.fromError maps to
            // ConfigInvalid.
            VpnManager.fail("Invalid configuration: ${e.message}")
            return
        }
        // tunEnabled is derived from the mode, so it is true only in TUN mode; the bypass list is
        // always empty and the server's address is passed on as serverHost.
        VpnManager.connect(
            config = config,
            configJson = json,
            mode = prefs.connectionMode,
            tunEnabled = prefs.connectionMode == ConnectionMode.TUN,
            tunName = TunController.TUN_DEVICE,
            proxyHost = "127.0.0.1",
            tunAddress = "198.18.0.1/15",
            dnsServer = "1.1.1.1",
            killSwitch = prefs.killSwitch,
            allowLan = prefs.allowLan,
            bypassList = emptyList(),
            serverHost = config.address,
            captureDns = true,
        )
    }

    /** The active routing profile when routing is on. */
    private fun routing() = if (preferences.values.value.routingEnabled) routingRepository.activeProfile() else null

    fun disconnect() = VpnManager.disconnect()

    /** Connect when disconnected or failed, else disconnect. */
    fun toggle() {
        // ERROR counts as disconnected, so a tap retries. Any other state, such as one in between,
        // ignores the tap.
        when (connectionState.value) {
            ConnectionState.DISCONNECTED, ConnectionState.ERROR -> scope.launch { connect() }
            ConnectionState.CONNECTED -> disconnect()
            else -> {}
        }
    }

    /** Selects a server; while connected to another one, the connection moves to it. */
    fun select(config: VLESSConfig) = scope.launch {
        // The selection is stored first, so the saved selection already names the new server when
        // the reconnect starts.
        applyConfig(configRepository, config)
        // Only a live connection to a different id moves; when disconnected, or already on this
        // server, the server is only selected.
        if (connectionState.value == ConnectionState.CONNECTED && connectedConfig.value?.id != config.id) {
            val prefs = preferences.values.value
            // Takes the same values as connect, positionally, built from a fresh preferences
            // snapshot.
            VpnManager.reconnect(
                config, ConfigBuilder.build(config, routing(), prefs.connectionMode == ConnectionMode.TUN),
                prefs.connectionMode, prefs.connectionMode == ConnectionMode.TUN, TunController.TUN_DEVICE,
                "127.0.0.1", "198.18.0.1/15", "1.1.1.1", prefs.killSwitch, prefs.allowLan, emptyList(), config.address,
            )
        }
    }

    /** Saves the editor's changes; the edited server becomes the selected one. */
    fun save(config: VLESSConfig) = scope.launch { applyConfig(configRepository, config) }

    fun delete(config: VLESSConfig) = scope.launch { configRepository.deleteConfig(config.id) }

    /**
     * A failed refresh is shown to the user as an error; a successful one shows nothing here.
     */
    fun refreshSubscription(id: String) = scope.launch {
        subscriptionRepository.refreshSubscription(id)
            .onFailure { EventDispatcher.showError("Refresh failed: ${it.message}") }
    }

    fun removeSubscription(id: String) = scope.launch { subscriptionRepository.removeSubscription(id) }
}
