/*
 * Runs ServersPage over the test app's repository with three stored configs and checks the edit
 * dialog, selection and delete. restarted opens its own driver on dbFile, wraps it in a new
 * ConfigRepository and closes it after the read, so every check sees only what reached the
 * database, as a restarted app would.
 */
package llc.itdev.incy

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.domain.model.VLESSConfig.Protocol
import llc.itdev.incy.presentation.ui.screens.ServersPage
import llc.itdev.incy.presentation.viewmodel.ConfigRepository

@OptIn(ExperimentalTestApi::class)
class ServersPageTest {
    @Test
    fun `editor save rules, selection kept across a restart, delete`() = KoinTestApp().use { app ->
        val form = VLESSConfig(name = "form", address = "a.test", port = 443, uuid = "u1", sni = "a.test", fingerprint = "chrome")
        val json = VLESSConfig(name = "json", address = "j.test", uuid = "u2", protocol = Protocol.JSON, rawJson = "{}")
        val third = VLESSConfig(name = "third", address = "t.test", uuid = "u3")
        val repository = app.koin.get<ConfigRepository>()
        // runBlocking stores all three configs before the page is composed; their order gives
        // positions 0, 1 and 2, which saved() indexes.
        runBlocking { repository.addConfigs(listOf(form, json, third)) }
        // A new ConfigRepository on the same file, as after a restart.
        fun <T> restarted(read: suspend (ConfigRepository) -> T) = IncyDatabase.open(app.dbFile).use { runBlocking { read(ConfigRepository(it)) } }
        fun saved() = restarted { it.configs().first() }
        runComposeUiTest {
            setContent { ServersPage(app.koin.get(), repository, app.koin.get(), {}) }
            fun field(label: String) = onNode(hasSetTextAction() and hasText(label))
            fun saveAndWait(check: () -> Boolean) { onNodeWithText("Save").performClick(); waitUntil { check() } }
            waitUntil { onAllNodesWithText("third").fetchSemanticsNodes().isNotEmpty() }

            onAllNodesWithContentDescription("Edit")[0].performClick()
            // Save starts disabled while nothing has been edited.
            onNodeWithText("Save").assertIsNotEnabled()
            field("Name").performTextReplacement("edited")
            // An invalid port and a blank SNI are typed in; the assertion below expects the port
            // to keep 443, SNI to become null and fingerprint to stay chrome.
            field("Port").performTextReplacement("abc")
            field("SNI").performTextReplacement("  ")
            saveAndWait { saved()[0].name == "edited" }
            saved()[0].let {
                assertEquals(listOf(443, null, "chrome"), listOf(it.port, it.sni, it.fingerprint))
            }

            onAllNodesWithContentDescription("Edit")[1].performClick()
            onNodeWithText("Save").assertIsNotEnabled()
            // The JSON config's editor has one text field, so the first node with a text action is
            // its raw JSON.
            onNode(hasSetTextAction()).performTextReplacement("""{"outbounds":[]}""")
            saveAndWait { saved()[1].rawJson == """{"outbounds":[]}""" }
            // Only rawJson changes; apart from it and position 1, the saved copy equals the
            // original.
            assertEquals(json.copy(rawJson = """{"outbounds":[]}""", position = 1), saved()[1])

            onAllNodesWithText("third")[0].performClick()
            // Clicking the name selects the config, and a new repository must report third's id,
            // so the selection persisted.
            waitUntil { restarted { it.config.value?.id } == third.id }

            onAllNodesWithContentDescription("Delete")[0].performClick()
            // The first Delete removes the edited form config, leaving json and third in order.
            waitUntil { saved().map { it.name } == listOf("json", "third") }
        }
    }
}
