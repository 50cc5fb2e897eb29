/*
 * Draws the window's content as a column: a title bar only when the window is undecorated, then
 * one body chosen by state, with an admin-elevation dialog layered over both. The body's order is
 * fixed: the splash until it reports it is finished, then the welcome while the shared showWelcome
 * flag is true, then the main window. The elevation dialog follows VpnManager.elevationRequired.
 * Confirming it calls relaunchElevated, which asks PowerShell to start the same executable with
 * its arguments under RunAs and, only if that launch succeeds, clears the request and quits.
 */
package llc.itdev.incy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.RoutingProfileRepository
import llc.itdev.incy.dialogs.AdminElevationDialog
import llc.itdev.incy.dialogs.AppButton
import llc.itdev.incy.locale.LocalStrings
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.presentation.theme.LocalColors
import llc.itdev.incy.presentation.ui.MainWindow
import llc.itdev.incy.presentation.ui.screens.SplashScreen
import llc.itdev.incy.presentation.viewmodel.AddContentViewModel
import llc.itdev.incy.presentation.viewmodel.AppModel
import llc.itdev.incy.presentation.viewmodel.ConfigRepository
import llc.itdev.incy.presentation.viewmodel.LogsViewModel
import llc.itdev.incy.presentation.viewmodel.ServersViewModel
import llc.itdev.incy.presentation.viewmodel.SettingsViewModel
import llc.itdev.incy.service.VpnManager

/**
 * The window's content: the splash, then the welcome on the first run only, then the main window.
 * An undecorated window gets its own title bar. windowScope is null only where there is no window.
 */
@Composable
fun Incy(
    windowScope: FrameWindowScope?,
    undecorated: Boolean,
    windowState: WindowState,
    minimizeToTray: Boolean,
    exitApp: () -> Unit,
    trayAvailable: Boolean,
    visibleState: MutableState<Boolean>,
    configRepository: ConfigRepository,
    addContentViewModel: AddContentViewModel,
    settingsViewModel: SettingsViewModel,
    appModel: AppModel,
    serversViewModel: ServersViewModel,
    routingRepository: RoutingProfileRepository,
    logsViewModel: LogsViewModel,
    scope: CoroutineScope,
    preferencesManager: PreferencesManager,
    showWelcome: MutableState<Boolean>,
) {
    val colors = LocalColors.current
    val strings = LocalStrings.current
    // splashDone is remembered, so it survives recomposition, but it starts false again if Incy
    // leaves and re-enters composition. While it is false the splash hides even the welcome.
    var splashDone by remember { mutableStateOf(false) }
    // Collected as state so the dialog at the bottom appears as soon as the flag turns true and
    // disappears when it is cleared.
    val elevationRequired by VpnManager.elevationRequired.collectAsState()

    // Keyed on the palette, so the effect runs again after every theme change and the macOS title
    // bar follows it. On other systems, or with no window, it does nothing.
    LaunchedEffect(colors) {
        if (OsDetector.isMac && windowScope != null) applyTitleBarColor(colors, windowScope)
    }

    Column(Modifier.fillMaxSize().background(colors.background)) {
        // Only an undecorated window draws this bar; a decorated one keeps the system's bar.
        // WindowDraggableArea lets the user move the window by dragging the row.
        if (undecorated && windowScope != null) {
            windowScope.WindowDraggableArea {
                Row(Modifier.fillMaxWidth().height(36.dp).background(colors.surface).padding(start = 14.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) takes the free width, pushing the two buttons to the right end.
                    Text("INCY", color = colors.text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f))
                    // Minimizing only changes the shared WindowState; the window stays visible to
                    // the tray logic.
                    IconButton(onClick = { windowState.isMinimized = true }) {
                        Icon(Icons.Default.Remove, strings.minimize, tint = colors.textMuted)
                    }
                    // Closing from the title bar acts as the window's close button.
                    IconButton(onClick = { if (minimizeToTray && trayAvailable) visibleState.value = false else exitApp() }) {
                        Icon(Icons.Default.Close, strings.close, tint = colors.textMuted)
                    }
                }
            }
        }
        // weight(1f) gives the body all the height left under the 36 dp bar, or the full height
        // when there is no bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The branch order is the screen order: a true showWelcome is ignored until the splash
            // has finished.
            when {
                !splashDone -> SplashScreen(onFinished = { splashDone = true })
                showWelcome.value -> Column(
                    Modifier.fillMaxSize().padding(40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                ) {
                    Text(strings.welcomeTitle, color = colors.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    Text(strings.welcomeText, color = colors.textMuted, fontSize = 14.sp, modifier = Modifier.widthIn(max = 480.dp))
                    // The in-memory flag is cleared first so the main window appears at once.
                    // markWelcomeShown runs on the passed scope, so the click handler itself does
                    // not suspend.
                    AppButton(strings.getStarted, onClick = {
                        showWelcome.value = false
                        scope.launch { markWelcomeShown(preferencesManager) }
                    })
                }
                else -> MainWindow(
                    configRepository = configRepository,
                    connectionManager = serversViewModel,
                    controller = settingsViewModel,
                    appModel = appModel,
                    addContentViewModel = addContentViewModel,
                    connectionController = serversViewModel,
                    settingsStore = preferencesManager,
                )
            }
        }
    }

    // Composed after the column so the dialog sits on top. Dismissing clears the request, which
    // sets elevationRequired back to false and removes the dialog.
    if (elevationRequired) {
        AdminElevationDialog(
            onConfirm = { relaunchElevated(exitApp) },
            onDismiss = { VpnManager.clearElevationRequest() },
        )
    }
}

/**
 * Starts this program again as administrator (Windows' RunAs) and quits this instance.
 */
private fun relaunchElevated(exitApp: () -> Unit) {
    // The current process's info supplies its executable and arguments. When the OS does not
    // report the command, the function returns and nothing happens.
    val info = ProcessHandle.current().info()
    val command = info.command().orElse(null) ?: return
    // Each argument is put in single quotes, with inner quotes doubled as PowerShell requires, and
    // the arguments are joined by commas into a PowerShell array. For example, a and it's become
    // 'a','it''s'.
    val args = info.arguments().orElse(emptyArray()).joinToString(",") { "'${it.replace("'", "''")}'" }
    // With no arguments the -ArgumentList switch is left out entirely.
    val argumentList = if (args.isEmpty()) "" else " -ArgumentList $args"
    try {
        // start() returns once PowerShell is launched; it does not wait for the user to accept the
        // elevation prompt.
        ProcessBuilder("powershell", "-NoProfile", "-Command",
            "Start-Process -FilePath '${command.replace("'", "''")}' -Verb RunAs$argumentList").start()
        // These two steps run only if start() did not throw. On failure the error is logged, the
        // request stays set, and the dialog remains open.
        VpnManager.clearElevationRequest()
        exitApp()
    } catch (e: Exception) {
        llc.itdev.incy.service.AppLogger.error("Elevation", "Relaunch failed: ${e.message}")
    }
}
