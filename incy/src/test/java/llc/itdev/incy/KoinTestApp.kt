/*
 * Builds the app's Koin graph for tests over a temporary directory that holds a preferences file
 * and a database, and composes the main window content from it. Field order matters: the
 * directory, preferences and driver must exist before startKoin receives them through appModule.
 * close stops Koin, closes the driver and deletes the directory. startKoin registers one global
 * context, so only one instance should be open at a time, each wrapped in use.
 */
package llc.itdev.incy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.WindowState
import java.io.File
import kotlin.io.path.createTempDirectory
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.locale.ProvideStrings
import llc.itdev.incy.presentation.theme.IncyTheme
import llc.itdev.incy.presentation.theme.LocalColors
import llc.itdev.incy.presentation.theme.ThemeColors
import llc.itdev.incy.presentation.viewmodel.AppModel
import llc.itdev.incy.presentation.viewmodel.SettingsViewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/** The real Koin module over a fresh preferences file and database, as main() starts it. */
class KoinTestApp : AutoCloseable {
    val dir: File = createTempDirectory("incy").toFile()
    val prefsFile = File(dir, "preferences.json")
    val dbFile = File(dir, "incy.db")
    val prefs = PreferencesManager(prefsFile)
    val driver = IncyDatabase.open(dbFile)
    val koin = startKoin { modules(appModule(prefs, driver)) }.koin

    override fun close() {
        // stopKoin clears the global context, so the next test's startKoin can start again.
        stopKoin()
        driver.close()
        dir.deleteRecursively()
    }
}

/** The window's content as AppContent composes it; onColors sees the palette IncyTheme provides. */
@Composable
fun AppWindowContent(app: KoinTestApp, onColors: (ThemeColors) -> Unit = {}) {
    val settings = remember { app.koin.get<SettingsViewModel>() }
    val appModel = remember { app.koin.get<AppModel>() }
    // remember reads welcomeShown once, at first composition, so whether the welcome screen shows
    // depends on the file as it was when the window was composed.
    val showWelcome = remember { mutableStateOf(!app.prefs.values.value.welcomeShown) }
    val scope = rememberCoroutineScope()
    val language by settings.language.collectAsState()
    val darkTheme by appModel.darkTheme.collectAsState()
    ProvideStrings(language) {
        IncyTheme(appModel, darkTheme) {
            // Called on every recomposition of this block with the palette IncyTheme currently
            // supplies.
            onColors(LocalColors.current)
            Incy(null, false, remember { WindowState() }, false, {}, false, remember { mutableStateOf(true) },
                app.koin.get(), app.koin.get(), settings, appModel, app.koin.get(), app.koin.get(), app.koin.get(),
                scope, app.prefs, showWelcome)
        }
    }
}
