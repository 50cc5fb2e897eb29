/*
 * Starts the program. IpcBridge.listen comes first, so a second instance passes its link, or a
 * show request, to the running one and exits before touching any file. The first instance then
 * prepares its directories, log and secret store, loads preferences, opens the database and starts
 * Koin. Next it launches background collectors on one supervisor scope: IPC links, VPN errors
 * turned into dialogs, and connection-state changes turned into desktop notifications. application
 * then runs the UI until the program exits.
 */
package llc.itdev.incy

import androidx.compose.ui.window.application
import app.cash.sqldelight.db.SqlDriver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalDataSource
import llc.itdev.incy.data.remote.ConfigCache
import llc.itdev.incy.data.remote.SubscriptionRemoteDataSource
import llc.itdev.incy.data.subscription.RoutingProfileRepository
import llc.itdev.incy.data.subscription.SubscriptionListener
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.dialogs.EventDispatcher
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.platform.DesktopNotifier
import llc.itdev.incy.platform.PlatformPaths
import llc.itdev.incy.platform.WindowsSecretStore
import llc.itdev.incy.presentation.viewmodel.AddContentViewModel
import llc.itdev.incy.presentation.viewmodel.AppModel
import llc.itdev.incy.presentation.viewmodel.ConfigRepository
import llc.itdev.incy.presentation.viewmodel.LogsViewModel
import llc.itdev.incy.presentation.viewmodel.ServersViewModel
import llc.itdev.incy.presentation.viewmodel.SettingsViewModel
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.ConnectionEvent
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.IpcBridge
import llc.itdev.incy.service.SubscriptionAutoUpdater
import llc.itdev.incy.service.VpnManager
import llc.itdev.incy.service.WinTunDnsController
import org.koin.core.context.startKoin
import org.koin.dsl.module

/** The classes the screens ask Koin for, over one preferences file and one database. */
fun appModule(preferences: PreferencesManager, driver: SqlDriver) = module {
    // Each single is created once, on the first get, and then shared. get() resolves constructor
    // arguments by type from this module, so every view model sees the same repositories.
    single { preferences }
    single { ConfigRepository(driver) }
    single { RoutingProfileRepository(get()) }
    single {
        // The cache is built over WindowsSecretStore, the store that migrateToKeyring prepares in
        // main.
        SubscriptionRepository(
            SubscriptionLocalDataSource(driver), SubscriptionRemoteDataSource(), get<ConfigRepository>(),
            get<RoutingProfileRepository>(), get<PreferencesManager>(), ConfigCache(WindowsSecretStore), null
        )
    }
    single { AppModel(get(), get(), get()) }
    single { AddContentViewModel(get(), get()) }
    single { ServersViewModel(get(), get(), get(), get()) }
    single { SettingsViewModel(get(), get(), get()) }
    single { LogsViewModel() }
}

fun main(args: Array<String>) {
    // The first argument that does not start with "--" is taken as the link. For example,
    // ["--flag", "x"] gives "x"; when every argument is a flag, link is null.
    val link = args.firstOrNull { !it.startsWith("--") }
    // A second start hands its link (or a show request) to the running instance and ends.
    if (!IpcBridge.listen()) {
        IpcBridge.send(link ?: IpcBridge.SHOW)
        return
    }
    // These run in order before preferences and the database are opened, so the directories and
    // the log exist by the time they are used.
    PlatformPaths.ensureDirectories()
    AppLogger.open()
    WinTunDnsController.sweepOrphanAdapters()
    WindowsSecretStore.migrateToKeyring()
    // save() right after load writes every field, defaults included, so a missing file, or one
    // that lacks newer keys, is completed on disk.
    val preferences = PreferencesManager(PlatformPaths.preferencesFile).also { it.save() }
    val koin = startKoin { modules(appModule(preferences, IncyDatabase.open(PlatformPaths.databaseFile))) }.koin
    // SupervisorJob keeps one failing collector from cancelling the others launched on this scope.
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    val subscriptions = koin.get<SubscriptionRepository>()
    // The listener is set before the auto-updater starts below.
    subscriptions.setListener(object : SubscriptionListener {
        override fun onSubscriptionUpdated(subscription: Subscription, isNew: Boolean) {
            // isNew separates a newly added subscription from a refreshed one, which reports its
            // server count instead.
            if (isNew) EventDispatcher.showInfo("Subscription added: ${subscription.displayName}")
            else EventDispatcher.showInfo("${subscription.displayName}: ${subscription.serversCount} servers")
        }
    })
    SubscriptionAutoUpdater(subscriptions, koin.get<RoutingProfileRepository>()).start(scope)

    val linkHandler = DeepLinkHandler(koin.get<AddContentViewModel>())
    // Each link or request sent by a later instance goes to the same handler as this start's link.
    scope.launch { IpcBridge.events().collect(IpcLinkCollector(linkHandler)) }
    if (link != null) scope.launch { linkHandler.handle(link) }
    scope.launch {
        // filterNotNull skips the cleared state (null); each real error becomes a ConnectionEvent.
        // The collector may also switch TUN mode off.
        VpnManager.error.filterNotNull().map { ConnectionEvent.fromError(it) }.collect(ConnectionEventCollector(preferences))
    }
    scope.launch {
        // last starts at the current value. A StateFlow first re-emits its current value, so a
        // state that already holds at start does not cause a notification.
        var last = VpnManager.connectionState.value
        VpnManager.connectionState.collect { state ->
            when {
                state == ConnectionState.CONNECTED && last != ConnectionState.CONNECTED ->
                    DesktopNotifier.showConnected(VpnManager.currentConfig.value?.displayName.orEmpty())
                // Only a DISCONNECTING to DISCONNECTED step notifies. A drop straight from
                // CONNECTING or ERROR to DISCONNECTED stays silent.
                state == ConnectionState.DISCONNECTED && last == ConnectionState.DISCONNECTING ->
                    DesktopNotifier.showDisconnected()
                // Notifies only when entering ERROR. A null error message shows as an empty
                // string.
                state == ConnectionState.ERROR && last != ConnectionState.ERROR ->
                    DesktopNotifier.showError(VpnManager.error.value.orEmpty())
            }
            last = state
        }
    }

    // application blocks until the app exits, so everything above must be started before it.
    application {
        AppContent(preferences, args, koin.get<AppModel>())
    }
}
