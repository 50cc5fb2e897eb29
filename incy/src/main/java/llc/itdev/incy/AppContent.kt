/*
 * Builds the desktop app's root composable. It reads preferences to decide whether the window
 * starts hidden, whether closing hides it to the tray, and which icon to load. It fetches the view
 * models and repositories from Koin once and passes them to the tray content and the main window.
 * Window visibility lives in one shared visibleState that the close handler, the tray, the
 * autostart check and IPC events all write, so the window is hidden and restored without leaving
 * the composition. exitApp shuts the VPN down first when it is not disconnected, then exits the
 * application.
 */
package llc.itdev.incy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import java.awt.SystemTray
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.platform.LinuxTray
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.createStatusIcon
import llc.itdev.incy.service.VpnManager
import llc.itdev.incy.data.subscription.RoutingProfileRepository
import llc.itdev.incy.locale.ProvideStrings
import llc.itdev.incy.presentation.theme.IncyTheme
import llc.itdev.incy.presentation.viewmodel.AddContentViewModel
import llc.itdev.incy.presentation.viewmodel.AppModel
import llc.itdev.incy.presentation.viewmodel.ConfigRepository
import llc.itdev.incy.presentation.viewmodel.LogsViewModel
import llc.itdev.incy.presentation.viewmodel.ServersViewModel
import llc.itdev.incy.presentation.viewmodel.SettingsViewModel
import org.jetbrains.skia.Image
import org.koin.java.KoinJavaComponent

@Composable
fun ApplicationScope.AppContent(
    preferencesManager: PreferencesManager,
    args: Array<String>,
    appModel: AppModel
) {
    // The window opens at 1000 by 700 dp. The same state object goes to the tray, the IPC
    // collector and Incy, so each of them can restore or unminimize the window.
    val windowState = rememberWindowState(width = 1000.dp, height = 700.dp)
    val startMinimized by preferencesManager.startMinimized().collectAsState(false)
    // Computed once, on first composition, so later changes in tray support are not seen while the
    // app runs.
    val trayAvailable = remember {
        val supported = SystemTray.isSupported()
        // Under Wayland the tray depends on Python instead of AWT support
        if (OsDetector.isLinux && LinuxTray.isWayland()) LinuxTray.pythonAvailable() else supported
    }
    // Only when this flag is present can the startMinimized setting hide the window at launch.
    val autostartArg = remember { args.contains("--autostart") }
    val visibleState = remember { mutableStateOf(true) }
    // WindowEventCollector increments this once for every IPC message, and TrayContent receives
    // it.
    val statusCounter = remember { mutableStateOf(0) }
    val minimizeToTray by preferencesManager.minimizeToTray().collectAsState(true)
    // Any exception from shutdown is swallowed, so exitApplication is still reached even if
    // stopping the VPN fails.
    val exitApp: () -> Unit = {
        try {
            if (VpnManager.connectionState.value != ConnectionState.DISCONNECTED) {
                VpnManager.shutdown()
            }
        } catch (e: Exception) {
        }
        exitApplication()
    }

    // collectAsState starts at false, so this effect runs again when the stored value arrives. The
    // window is hidden only if a tray exists, the app got --autostart and startMinimized is true.
    LaunchedEffect(startMinimized) {
        if (trayAvailable && autostartArg && startMinimized) {
            visibleState.value = false
        }
    }

    // Keyed on Unit, so IPC collection runs for as long as AppContent stays in the composition.
    LaunchedEffect(Unit) {
        collectIpcEvents(windowState, visibleState, statusCounter)
    }

    // The initial value is the current preferences snapshot rather than a fixed default, so the
    // remember below sees the stored flag right away.
    val welcomeShown = preferencesManager.welcomeShown().collectAsState(preferencesManager.values.value.welcomeShown)
    // This is read once, on first composition, from the stored setting. Later emissions do not
    // change showWelcome.
    val showWelcome = remember { mutableStateOf(!welcomeShown.value) }
    val scope = rememberCoroutineScope()
    val iconName by preferencesManager.appIcon().collectAsState("default")
    // Recomputed only when iconName changes. "default" maps to icons/icon_1.png and any other
    // name, for example "blue", maps to icons/blue.png. If that resource is missing it falls back
    // to icon.png, and if both are missing appIcon is null.
    val appIcon = remember(iconName) {
        val path = if (iconName == "default") "icons/icon_1.png" else "icons/$iconName.png"
        Thread.currentThread().contextClassLoader.getResourceAsStream(path)?.use {
            BitmapPainter(Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap())
        } ?: Thread.currentThread().contextClassLoader.getResourceAsStream("icon.png")?.use {
            BitmapPainter(Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap())
        }
    }
    // Each dependency is fetched from Koin once per composition lifetime and shared by the tray
    // and the window.
    val configRepository = remember { KoinJavaComponent.get<ConfigRepository>(ConfigRepository::class.java) }
    val addContentViewModel = remember {
        KoinJavaComponent.get<AddContentViewModel>(AddContentViewModel::class.java)
    }
    val settingsViewModel = remember { KoinJavaComponent.get<SettingsViewModel>(SettingsViewModel::class.java) }
    val serversViewModel = remember { KoinJavaComponent.get<ServersViewModel>(ServersViewModel::class.java) }
    val routingRepository = remember { KoinJavaComponent.get<RoutingProfileRepository>(RoutingProfileRepository::class.java) }
    val logsViewModel = remember { KoinJavaComponent.get<LogsViewModel>(LogsViewModel::class.java) }

    // Tray content is composed only when a tray exists. It needs its own ProvideStrings
    // because it sits outside the window.
    if (trayAvailable) {
        // The tray reads language, server name and status text itself, so its menu updates apart
        // from the window.
        val language by settingsViewModel.language.collectAsState()
        val serverName by settingsViewModel.serverName.collectAsState()
        val statusText by settingsViewModel.statusText.collectAsState()
        ProvideStrings(language) {
            TrayContent(
                this@AppContent,
                appIcon,
                windowState,
                configRepository,
                settingsViewModel,
                exitApp,
                statusText,
                visibleState,
                statusCounter,
                serverName
            )
        }
    }

    val connectionState by VpnManager.connectionState.collectAsState()
    // A 32 px status icon is rebuilt on each connection state change. When createStatusIcon
    // returns null, the app icon is used instead.
    val statusIcon = remember(connectionState) { createStatusIcon(connectionState, 32) }
    val windowIcon = statusIcon ?: appIcon
    // On Windows the window is drawn without native decorations, and Incy gets the same flag.
    val undecorated = OsDetector.isWindows
    // Keying on iconName disposes and recreates the Window whenever the chosen icon changes.
    key(iconName) {
        Window(
            onCloseRequest = {
                if (minimizeToTray && trayAvailable) {
                    visibleState.value = false
                } else {
                    exitApp()
                }
            },
            state = windowState,
            visible = visibleState.value,
            title = "INCY",
            icon = windowIcon,
            undecorated = undecorated,
            transparent = false,
            resizable = true
        ) {
            // The listener is added when the window enters composition, and FocusListenerHandle
            // removes it when the window leaves, for example when the icon key changes.
            DisposableEffect(Unit) {
                val focusListener = FocusTrackerListener()
                window.addWindowFocusListener(focusListener)
                FocusListenerHandle(this@Window, focusListener)
            }
            // The window collects language itself, because the tray's ProvideStrings does not
            // cover this content.
            val language by settingsViewModel.language.collectAsState()
            val darkTheme by appModel.darkTheme.collectAsState()
            ProvideStrings(language) {
                IncyTheme(appModel, darkTheme) {
                    Incy(
                        this@Window,
                        undecorated,
                        windowState,
                        minimizeToTray,
                        exitApp,
                        trayAvailable,
                        visibleState,
                        configRepository,
                        addContentViewModel,
                        settingsViewModel,
                        appModel,
                        serversViewModel,
                        routingRepository,
                        logsViewModel,
                        scope,
                        preferencesManager,
                        showWelcome
                    )
                }
            }
        }
    }
}
