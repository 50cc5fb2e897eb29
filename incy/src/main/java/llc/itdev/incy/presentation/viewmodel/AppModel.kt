/*
 * Turns preferences and the server selection into state flows for the window's look. Each flow
 * starts eagerly on its own scope and is seeded with the current value, so readers never see a
 * placeholder. The dark flag follows the theme mode. The provider theme joins the selected server
 * with the subscription that owns it.
 */
package llc.itdev.incy.presentation.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.domain.model.ProviderTheme
import llc.itdev.incy.presentation.theme.ThemeMode

/**
 * The window's look: the theme mode setting and the selected server's provider theme.
 */
class AppModel(
    preferences: PreferencesManager,
    configRepository: ConfigRepository,
    subscriptionRepository: SubscriptionRepository,
) {
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    val themeMode: StateFlow<ThemeMode> = preferences.themeMode()
        .stateIn(scope, SharingStarted.Eagerly, preferences.values.value.themeMode)

    /**
     * Only DARK gives true; every other mode gives false.
     */
    val darkTheme: StateFlow<Boolean> = themeMode.map { it == ThemeMode.DARK }
        .stateIn(scope, SharingStarted.Eagerly, themeMode.value == ThemeMode.DARK)

    /**
     * Recomputed when either the selection or the subscription list changes. It is null when no
     * subscription's id equals the selected server's subscriptionId, or when that subscription has
     * no premium theme.
     */
    val providerTheme: StateFlow<ProviderTheme?> =
        combine(configRepository.config, subscriptionRepository.subscriptions) { config, subscriptions ->
            subscriptions.firstOrNull { it.id == config?.subscriptionId }?.premiumConfig?.theme
        }.stateIn(scope, SharingStarted.Eagerly, null)
}
