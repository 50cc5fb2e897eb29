package llc.itdev.incy.data.remote

import java.net.URI
import kotlinx.serialization.json.Json
import llc.itdev.incy.domain.model.SubscriptionConfig
import llc.itdev.incy.platform.SecretStore

/**
 * Providers' premium configs by host, kept in the secret store under "premium_cache".
 */
class ConfigCache(private val store: SecretStore) {
    private val json = Json { ignoreUnknownKeys = true }

    private fun all(): Map<String, SubscriptionConfig> = try {
        store.retrieve(KEY)?.let { json.decodeFromString<Map<String, SubscriptionConfig>>(it) } ?: emptyMap()
    } catch (_: Exception) {
        emptyMap()
    }

    fun get(key: String): SubscriptionConfig? = all()[key]

    fun remove(key: String) {
        val rest = all() - key
        if (rest.isEmpty()) store.delete(KEY) else store.store(KEY, json.encodeToString(rest))
    }

    companion object {
        private const val KEY = "premium_cache"

        /** The URL's host, or null when the URL has none. */
        fun keyForUrl(url: String): String? = try { URI(url).host } catch (_: Exception) { null }
    }
}
