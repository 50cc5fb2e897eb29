/*
 * Works out what pasted text is and imports it as VLESS servers through ConfigRepository, as one
 * JSON-config server, or as a subscription through SubscriptionRepository. setText stores the
 * text, its detected type and a cleared result together, so the screen never shows a result for
 * older text. importConfig runs the import on its own scope and publishes the outcome message in
 * importResult. submitText instead awaits the same import and returns the new id. Both paths go
 * through the private import, which detects the type again from the text it is given, so it does
 * not rely on setText having run.
 */
package llc.itdev.incy.presentation.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.ConfigBuilder

/**
 * label is the text shown for each kind of input.
 */
enum class ConfigType(val label: String) {
    VLESS_LINK("VLESS link"),
    MULTIPLE_CONFIGS("Several links"),
    JSON_CONFIG("JSON config"),
    SUBSCRIPTION("Subscription URL"),
    UNKNOWN("Unknown"),
}

/**
 * The Add screen and pasted text: tells what the text is and imports it as servers or as a
 * subscription.
 */
class AddContentViewModel(
    private val configRepository: ConfigRepository,
    private val subscriptionRepository: SubscriptionRepository,
) {
    /**
     * A SupervisorJob keeps one failed coroutine from cancelling the scope's other launches.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val mutableRawText = MutableStateFlow("")
    val rawText: StateFlow<String> = mutableRawText
    private val mutableType = MutableStateFlow(ConfigType.UNKNOWN)
    val detectedConfigType: StateFlow<ConfigType> = mutableType
    private val mutableImporting = MutableStateFlow(false)
    val isImporting: StateFlow<Boolean> = mutableImporting
    /**
     * Null means the current text has not been imported yet; setText puts it back to null.
     */
    private val mutableResult = MutableStateFlow<Result<String>?>(null)
    val importResult: StateFlow<Result<String>?> = mutableResult

    fun setText(text: String) {
        mutableRawText.value = text
        mutableType.value = detect(text)
        mutableResult.value = null
    }

    fun resetInput() = setText("")

    /**
     * The text is read before the launch, so edits made while the import runs do not change what
     * is imported.
     */
    fun importConfig() {
        val text = rawText.value
        // Set before launching so the screen sees the busy state at once; the outcome comes back
        // as a Result, so the flag is cleared on failure as well.
        mutableImporting.value = true
        scope.launch {
            mutableResult.value = import(text).map { it.second }
            mutableImporting.value = false
        }
    }

    /** Imports the text; the new server's or subscription's id, or null when it failed. */
    suspend fun submitText(text: String): String? = import(text).getOrNull()?.first

    private fun lines(text: String) = text.lines().map { it.trim() }.filter { it.isNotEmpty() }

    fun detect(text: String): ConfigType {
        val lines = lines(text)
        val trimmed = text.trim()
        return when {
            lines.isEmpty() -> ConfigType.UNKNOWN
            // Every line must be a vless link, in any letter case; a mix of links and other text
            // falls through to the later cases.
            lines.all { it.startsWith("vless://", ignoreCase = true) } ->
                if (lines.size > 1) ConfigType.MULTIPLE_CONFIGS else ConfigType.VLESS_LINK
            // Uses the whole trimmed text, so JSON spread over many lines still counts, but only
            // when it parses as one object.
            trimmed.startsWith("{") && runCatching { JSONObject(trimmed) }.isSuccess -> ConfigType.JSON_CONFIG
            // Exactly one non-blank line holding an http or https URL with no whitespace.
            lines.size == 1 && Regex("^https?://\\S+$", RegexOption.IGNORE_CASE).matches(trimmed) -> ConfigType.SUBSCRIPTION
            else -> ConfigType.UNKNOWN
        }
    }

    /** (id, message) of what was imported. */
    private suspend fun import(text: String): Result<Pair<String, String>> = runCatching {
        val trimmed = text.trim()
        when (detect(text)) {
            ConfigType.VLESS_LINK, ConfigType.MULTIPLE_CONFIGS -> {
                // Each link is parsed before anything is stored, so one bad link fails the whole
                // import and no server is added.
                val configs = lines(text).map { VLESSConfig.fromLink(it) }
                configRepository.addConfigs(configs)
                // first() cannot fail here because detection needs at least one line.
                configs.first().id to if (configs.size == 1) "Imported ${configs.first().displayName}"
                    else "Imported ${configs.size} servers"
            }
            ConfigType.JSON_CONFIG -> {
                val config = fromJson(trimmed)
                configRepository.addConfigs(listOf(config))
                config.id to "Imported ${config.displayName}"
            }
            ConfigType.SUBSCRIPTION -> {
                // getOrThrow turns a repository failure into a failed import that carries its
                // message.
                val subscription = subscriptionRepository.addSubscription(trimmed).getOrThrow()
                subscription.id to "Subscription added: ${subscription.displayName}"
            }
            ConfigType.UNKNOWN -> throw IllegalArgumentException("Unrecognized configuration")
        }
    }

    /** A whole xray config; address, port and user come from its proxy outbound when it has them. */
    private fun fromJson(text: String): VLESSConfig {
        val json = JSONObject(text)
        // The name comes from "remarks", or "JSON config" when that is blank or missing.
        val base = VLESSConfig(protocol = VLESSConfig.Protocol.JSON, rawJson = text,
            name = json.optString("remarks").ifBlank { "JSON config" })
        // Runs the same builder the connection uses, so the proxy outbound is found the same way;
        // index 0 is always the proxy, and a config without one makes build throw, which fails the
        // import.
        val outbound = JSONObject(ConfigBuilder.build(base)).getJSONArray("outbounds").getJSONObject(0)
        // Only an outbound laid out as settings.vnext yields these fields; otherwise the address
        // and uuid stay empty and the port falls back to 443.
        val server = outbound.optJSONObject("settings")?.optJSONArray("vnext")?.optJSONObject(0)
        return base.copy(
            address = server?.optString("address").orEmpty(),
            port = server?.optInt("port", 443) ?: 443,
            uuid = server?.optJSONArray("users")?.optJSONObject(0)?.optString("id").orEmpty(),
        )
    }
}
