package llc.itdev.incy

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.Test
import llc.itdev.incy.data.local.PreferencesManager

@OptIn(ExperimentalTestApi::class)
class AppStartTest {
    @Test
    fun `splash, welcome on the first run, Home, then Settings from the sidebar`() = KoinTestApp().use { app ->
        runComposeUiTest {
            setContent { AppWindowContent(app) }
            fun shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
            waitUntil(timeoutMillis = 5_000) { shown("Welcome to INCY") }
            onNodeWithText("Get started").performClick()
            waitUntil { shown("Connect") }
            waitUntil { PreferencesManager(app.prefsFile).values.value.welcomeShown }
            onNodeWithContentDescription("Settings").performClick()
            waitUntil { shown("Theme") && !shown("Connect") }
        }
    }
}
