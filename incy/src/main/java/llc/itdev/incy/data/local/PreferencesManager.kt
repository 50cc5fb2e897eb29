/*
 * Holds every setting in a single Values object in a MutableStateFlow, loaded once from the JSON
 * file when the object is built. Readers get flows that map one field out of that state and emit
 * only when the field changes. Every setter goes through the synchronized set, which replaces the
 * whole state and then rewrites the whole file. An unreadable file falls back to defaults with a
 * warning, and the next write replaces it.
 */
package llc.itdev.incy.data.local

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.presentation.theme.ThemeMode
import llc.itdev.incy.service.AppLogger

/**
 * The user's settings, kept as JSON in one file. Each setting has a flow and a setter; a setter
 * writes the file at once.
 */
class PreferencesManager(private val file: File) {

    /**
     * Defaults fill any field the file lacks. Values() is used whole when the file is missing or
     * cannot be parsed.
     */
    @Serializable
    data class Values(
        val welcomeShown: Boolean = false,
        val startMinimized: Boolean = false,
        val minimizeToTray: Boolean = true,
        val appIcon: String = "default",
        val language: String = "system",
        val themeMode: ThemeMode = ThemeMode.GREEN,
        val connectionMode: ConnectionMode = ConnectionMode.SYSTEM_PROXY,
        val killSwitch: Boolean = false,
        val allowLan: Boolean = false,
        val routingEnabled: Boolean = false,
        val routingProfileId: String = "default",
        val subscriptionUserAgent: String = "",
        val pingUrl: String? = null,
        val fragmentationEnabled: Boolean = false,
        val fragmentPackets: String? = null,
        val fragmentLength: String? = null,
        val fragmentInterval: String? = null,
        val noiseEnabled: Boolean = false,
        val noiseType: String? = null,
        val noisePacket: String? = null,
        val noiseDelay: String? = null,
    )

    /**
     * ignoreUnknownKeys lets a file with extra keys still load. encodeDefaults writes every field,
     * even those still at their default.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true; encodeDefaults = true }

    /**
     * The file is read only here. Later edits to the file on disk are not seen until a new
     * instance is built.
     */
    private val state = MutableStateFlow(load())
    val values: StateFlow<Values> = state

    private fun load(): Values = try {
        // The most likely failures are a malformed file or an enum name that no longer exists;
        // either gives defaults for all fields.
        if (file.exists()) json.decodeFromString<Values>(file.readText()) else Values()
    } catch (e: Exception) {
        AppLogger.warn("Prefs", "Could not read ${file.name}: ${e.message}")
        Values()
    }

    /**
     * Writes the file so that it exists from the first start on.
     */
    fun save() = set { it }

    /**
     * distinctUntilChanged means an unrelated setter, such as setLanguage, does not make
     * themeMode() emit again. Collecting first emits the current value.
     */
    private fun <T> flow(read: (Values) -> T): Flow<T> = state.map(read).distinctUntilChanged()

    /**
     * Synchronized so two setters cannot interleave: each state change is followed by a write of
     * the state as it stands at that moment.
     */
    @Synchronized
    private fun set(change: (Values) -> Values) {
        state.update(change)
        try {
            // If writing fails, the new value stays in memory, so memory and file differ until a
            // later write succeeds.
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(Values.serializer(), state.value))
        } catch (e: Exception) {
            AppLogger.error("Prefs", "Could not write ${file.name}: ${e.message}")
        }
    }

    fun welcomeShown() = flow { it.welcomeShown }
    fun setWelcomeShown(value: Boolean) = set { it.copy(welcomeShown = value) }
    fun startMinimized() = flow { it.startMinimized }
    fun setStartMinimized(value: Boolean) = set { it.copy(startMinimized = value) }
    fun minimizeToTray() = flow { it.minimizeToTray }
    fun setMinimizeToTray(value: Boolean) = set { it.copy(minimizeToTray = value) }
    fun appIcon() = flow { it.appIcon }
    fun language() = flow { it.language }
    fun setLanguage(value: String) = set { it.copy(language = value) }
    fun themeMode() = flow { it.themeMode }
    fun setThemeMode(value: ThemeMode) = set { it.copy(themeMode = value) }
    fun connectionMode() = flow { it.connectionMode }
    fun setConnectionMode(value: ConnectionMode) = set { it.copy(connectionMode = value) }

    /**
     * Switching TUN off falls back to the system proxy mode.
     */
    fun setTunModeEnabled(value: Boolean) = set {
        // For example, from TUN with false you get SYSTEM_PROXY. From SYSTEM_PROXY with false the
        // mode is unchanged. With true the mode is always TUN.
        it.copy(connectionMode = if (value) ConnectionMode.TUN
            else if (it.connectionMode == ConnectionMode.TUN) ConnectionMode.SYSTEM_PROXY else it.connectionMode)
    }
    fun killSwitch() = flow { it.killSwitch }
    fun setKillSwitch(value: Boolean) = set { it.copy(killSwitch = value) }
    fun allowLan() = flow { it.allowLan }
    fun setAllowLan(value: Boolean) = set { it.copy(allowLan = value) }
    fun routingEnabled() = flow { it.routingEnabled }
    fun setRoutingEnabled(value: Boolean) = set { it.copy(routingEnabled = value) }
    fun routingProfileId() = flow { it.routingProfileId }
    fun setRoutingProfileId(value: String) = set { it.copy(routingProfileId = value) }
    /**
     * A property, so this flow is built once at construction; the other readers build a new flow
     * on each call.
     */
    val subscriptionUserAgent: Flow<String> = flow { it.subscriptionUserAgent }
    fun setPingUrl(value: String) = set { it.copy(pingUrl = value) }
    fun setFragmentationEnabled(value: Boolean) = set { it.copy(fragmentationEnabled = value) }
    fun setFragmentPackets(value: String) = set { it.copy(fragmentPackets = value) }
    fun setFragmentLength(value: String) = set { it.copy(fragmentLength = value) }
    fun setFragmentInterval(value: String) = set { it.copy(fragmentInterval = value) }
    fun setNoiseEnabled(value: Boolean) = set { it.copy(noiseEnabled = value) }
    fun setNoiseType(value: String) = set { it.copy(noiseType = value) }
    fun setNoisePacket(value: String) = set { it.copy(noisePacket = value) }
    fun setNoiseDelay(value: String) = set { it.copy(noiseDelay = value) }
}
