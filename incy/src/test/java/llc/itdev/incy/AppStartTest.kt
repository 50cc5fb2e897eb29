/*
 * Drives the app window through a first start in a Compose UI test: it waits for the welcome
 * screen, dismisses it, checks that the welcome flag reached the preferences file, opens Settings
 * from the sidebar and raises the elevation dialog through VpnManager's flag. KoinTestApp supplies
 * fresh files and is closed by use when the body ends.
 */
package llc.itdev.incy

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.Test
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.service.VpnManager

@OptIn(ExperimentalTestApi::class)
class AppStartTest {
    @Test
    fun `splash, welcome on the first run, Home, Settings from the sidebar, elevation dialog's Cancel`() = KoinTestApp().use { app ->
        runComposeUiTest {
            setContent { AppWindowContent(app) }
            fun shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
            // This first wait gets five seconds, covering the splash before the welcome screen;
            // later waits use the default timeout.
            waitUntil(timeoutMillis = 5_000) { shown("Welcome to INCY") }
            onNodeWithText("Get started").performClick()
            waitUntil { shown("Connect") }
            // A new PreferencesManager over the same file checks that the flag was written to the
            // file, not only held by the app's instance.
            waitUntil { PreferencesManager(app.prefsFile).values.value.welcomeShown }
            onNodeWithContentDescription("Settings").performClick()
            // Settings counts as open only once Theme shows and Connect is gone.
            waitUntil { shown("Theme") && !shown("Connect") }
            // TUN without administrator rights: the dialog's Cancel drops the request.
            VpnManager.mutableElevationRequired.value = true
            waitUntil { shown("Administrator rights needed") }
            onNodeWithText("Cancel").performClick()
            // Cancel must both clear the flag and close the dialog.
            waitUntil { !VpnManager.elevationRequired.value && !shown("Administrator rights needed") }
        }
    }
}
