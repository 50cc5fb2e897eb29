package llc.itdev.incy.presentation.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.RoutingProfileRepository
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.platform.AutostartManager
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.WindowsAutostartManager
import llc.itdev.incy.service.VpnManager

/**
 * What the settings page, the window and the tray read besides the preferences themselves.
 */
class SettingsViewModel(
    preferences: PreferencesManager,
    configRepository: ConfigRepository,
    val routingProfiles: RoutingProfileRepository,
) {
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    val language: StateFlow<String> = preferences.language()
        .stateIn(scope, SharingStarted.Eagerly, preferences.values.value.language)

    /** The selected server's name, empty when none is selected. */
    val serverName: StateFlow<String> = configRepository.config.map { it?.displayName.orEmpty() }
        .stateIn(scope, SharingStarted.Eagerly, configRepository.config.value?.displayName.orEmpty())

    /** The connection state's name, as ConnectionState.name. */
    val statusText: StateFlow<String> = VpnManager.connectionState.map { it.name }
        .stateIn(scope, SharingStarted.Eagerly, VpnManager.connectionState.value.name)

    /** Start with the system exists only where the OS has a manager for it. */
    val autostartManager: AutostartManager? = if (OsDetector.isWindows) WindowsAutostartManager else null

    val profiles: StateFlow<List<RoutingProfile>> = routingProfiles.profiles
}
