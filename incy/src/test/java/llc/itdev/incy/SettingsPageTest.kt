/*
 * Drives the whole app window through the settings page and checks that a language or theme choice
 * shows at once and is saved. It skips the welcome screen, waits for the main page, opens
 * settings, picks Russian and then the light theme. It checks the labels and the reported theme
 * colors change without a restart. It checks that a new PreferencesManager reading the same file
 * sees both choices. Last, it picks Persian and checks that the sidebar ends up on the right.
 */
package llc.itdev.incy

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.locale.PersianStrings
import llc.itdev.incy.presentation.theme.ThemeColors
import llc.itdev.incy.presentation.theme.ThemeMode

@OptIn(ExperimentalTestApi::class)
class SettingsPageTest {
    @Test
    fun `language and theme apply at once and are read back at the next start`() = KoinTestApp().use { app ->
        app.prefs.setWelcomeShown(true)
        var colors: ThemeColors? = null
        runComposeUiTest {
            // AppWindowContent hands its current ThemeColors to the callback, so colors always
            // holds the latest ones for the theme check below.
            setContent { AppWindowContent(app) { colors = it } }
            fun shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
            waitUntil(timeoutMillis = 5_000) { shown("Connect") }
            onNodeWithContentDescription("Settings").performClick()
            waitUntil { shown("Русский") }
            onNodeWithText("Русский").performClick()
            waitUntil { listOf("Главная", "Серверы", "Настройки").all { shown(it) } }
            onNodeWithText("Светлая").performClick()
            waitUntil { colors == ThemeColors.factory.create(ThemeMode.LIGHT) }
            // A second PreferencesManager on the same file reads only what was written to disk,
            // which is what the next start would see.
            PreferencesManager(app.prefsFile).values.value.let {
                assertEquals("ru", it.language)
                assertEquals(ThemeMode.LIGHT, it.themeMode)
            }
            // Persian lays the window out right to left: the sidebar moves to the right half.
            onNodeWithText("فارسی").performClick()
            waitUntil { shown(PersianStrings.home) }
            val width = onRoot().fetchSemanticsNode().boundsInRoot.width
            // This polls rather than asserting once, because the right-to-left layout settles only
            // after recomposition; a left edge past half the root width puts the home item on the
            // right side.
            waitUntil { onNodeWithContentDescription(PersianStrings.home).fetchSemanticsNode().boundsInRoot.left > width / 2 }
        }
    }
}
