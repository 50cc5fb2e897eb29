/*
 * Holds one subscription's stored settings as a serializable value and derives display and request
 * values from them. The hwid rides after a '#' in fullUrl, while baseUrl and splitHash strip or
 * separate that fragment. withHost rebuilds baseUrl on another host, and isUpdateDue compares
 * lastUpdated against updateInterval or a caller's default.
 */
package llc.itdev.incy.domain.model

import java.net.URL
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Subscription(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val customName: String? = null,
    val profileName: String? = null,
    val routingProfileName: String? = null,
    val url: String,
    val hwid: String? = null,
    val isEnabled: Boolean = true,
    val lastUpdated: Long? = null,
    val updateInterval: Long? = null,
    val serversCount: Int = 0,
    val userInfo: SubscriptionUserInfo? = null,

    val supportURL: String? = null,
    val supportEmail: String? = null,
    val webPageURL: String? = null,

    val announceURL: String? = null,
    val announce: String? = null,

    val premiumUrl: String? = null,

    val bannerText: String? = null,
    val bannerButtonText: String? = null,
    val bannerButtonUrl: String? = null,
    val bannerBgColor: String? = null,
    val bannerButtonColor: String? = null,

    val createdAt: Long = System.currentTimeMillis(),
    val orderIndex: Int = 0,

    val showOnHome: Boolean? = null,

    val importedViaCrypt1: Boolean = false,

    val hideUrl: Boolean = false,

    val hideCheck: Boolean = false,

    val fallbackHosts: List<String> = emptyList(),

    @Transient
    val premiumConfig: SubscriptionConfig? = null
) {
    /**
     * A null showOnHome counts as shown.
     */
    val isShowOnHome: Boolean get() = showOnHome ?: true

    val displayName: String
        get() = when {
            !customName.isNullOrEmpty() -> customName
            !profileName.isNullOrEmpty() -> profileName
            name.isNotEmpty() -> name
            else -> "${url.take(30)}..."
        }

    val hasUpdateInterval: Boolean
        get() = (updateInterval ?: 0L) > 0L

    fun formatUpdateInterval(): String? {
        val intervalMs = updateInterval ?: return null
        val hours = intervalMs / (1000 * 60 * 60)
        return when {
            // Integer division truncates, so a 36-hour interval gives 36 hours and shows "1 д".
            // Under one hour, 1,800,000 ms shows "30 мин".
            hours >= 24 -> "${hours / 24} д"
            hours > 0 -> "$hours ч"
            else -> "${intervalMs / (1000 * 60)} мин"
        }
    }

    val fullUrl: String
        get() = hwid?.let { "$url#$it" } ?: url

    val baseUrl: String
        get() {
            val idx = url.indexOf('#')
            return if (idx >= 0) url.substring(0, idx) else url
        }

    fun withHost(host: String): String? {
        val candidate = host.trim()
        if (candidate.isEmpty()) return null
        return try {
            val parsed = URL(baseUrl)
            // Keeps the protocol, port (-1 stays unset) and path with query from baseUrl. Any
            // parse or build failure returns null.
            URL(parsed.protocol, candidate, parsed.port, parsed.file).toString()
        } catch (_: Exception) {
            null
        }
    }

    fun isUpdateDue(defaultIntervalMs: Long): Boolean {
        // A subscription never updated is always due.
        val last = lastUpdated ?: return true
        val interval = updateInterval ?: defaultIntervalMs
        return System.currentTimeMillis() - last >= interval
    }

    companion object {
        fun splitHash(urlWithHash: String): Pair<String, String?> {
            // The limit of 2 keeps any later '#' inside the fragment. An empty fragment becomes
            // null, so "a#" gives ("a", null).
            val parts = urlWithHash.split("#", limit = 2)
            val maybe = parts.getOrNull(1)?.takeIf { it.isNotEmpty() }
            return parts[0] to maybe
        }
    }
}
