/*
 * Draws the tray icon and its menu from a state name passed in as text. The icon follows the
 * connection state. Clicking the icon and the first menu item share one showWindow action. The
 * connect and disconnect items call the ServersViewModel, which is fetched from Koin directly, and
 * use the server selected in the config repository.
 */
package llc.itdev.incy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.launch
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.locale.LocalStrings
import llc.itdev.incy.platform.createStatusIcon
import llc.itdev.incy.presentation.ui.screens.stateText
import llc.itdev.incy.presentation.viewmodel.ConfigRepository
import llc.itdev.incy.presentation.viewmodel.ServersViewModel
import llc.itdev.incy.presentation.viewmodel.SettingsViewModel
import org.koin.java.KoinJavaComponent

/**
 * The tray icon (its colour is the connection state) with a menu: show the window, the status,
 * connect or disconnect the selected server, exit.
 */
@Composable
fun TrayContent(
    applicationScope: ApplicationScope,
    appIcon: Painter?,
    windowState: WindowState,
    configRepository: ConfigRepository,
    settingsViewModel: SettingsViewModel,
    exitApp: () -> Unit,
    statusText: String,
    visibleState: MutableState<Boolean>,
    statusCounter: MutableState<Int>,
    serverName: String,
) {
    val strings = LocalStrings.current
    // valueOf requires statusText to be exactly a ConnectionState name; any other text throws
    // IllegalArgumentException.
    val state = ConnectionState.valueOf(statusText)
    // The icon is rebuilt only when the state changes. If it cannot be made, the app icon is used;
    // if neither exists, nothing is composed and there is no tray.
    val icon = remember(state) { createStatusIcon(state, 32) } ?: appIcon ?: return
    // Remembered, so Koin is asked once while this composable stays in composition.
    val servers = remember { KoinJavaComponent.get<ServersViewModel>(ServersViewModel::class.java) }
    val selected by configRepository.config.collectAsState()
    val scope = rememberCoroutineScope()
    // The server name is appended after " · " only when it is non-empty.
    val status = strings.stateText(state) + if (serverName.isNotEmpty()) " · $serverName" else ""
    val showWindow = {
        visibleState.value = true
        windowState.isMinimized = false
        statusCounter.value += 1
    }
    applicationScope.Tray(
        icon = icon,
        tooltip = "INCY · $status",
        onAction = showWindow,
        menu = {
            Item(strings.showWindow, onClick = showWindow)
            Item(status, enabled = false, onClick = {})
            if (state == ConnectionState.CONNECTED) {
                // Shown instead of Connect whenever the state is CONNECTED.
                Item(strings.disconnect, onClick = { servers.disconnect() })
            } else {
                // Enabled only when a server is selected and the state is DISCONNECTED or ERROR,
                // so the item is greyed while connecting or disconnecting. The connect call runs
                // on the composition's scope and is cancelled if the tray leaves composition.
                Item(strings.connect,
                    enabled = selected != null && (state == ConnectionState.DISCONNECTED || state == ConnectionState.ERROR),
                    onClick = { scope.launch { servers.connect(selected?.id) } })
            }
            Separator()
            Item(strings.exit, onClick = exitApp)
        },
    )
}
