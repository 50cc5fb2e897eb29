/*
 * Holds a subscription's configuration as a kotlinx.serialization model: the provider domain,
 * premium and device-limit flags, an optional logo and theme, and a nested block of premium
 * settings. Premium access comes from the two flags together, while the nested settings carry
 * link, banner, fragment, address-resolution and display options.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * Only domain, isPremium and settings lack defaults, so decoding fails when any of them is absent.
 * Every other property falls back to its default.
 */
@Serializable
data class SubscriptionConfig(
    val domain: String,
    val isPremium: Boolean,
    val deviceLimitExceeded: Boolean = false,
    val logoUrl: String? = null,
    val settings: PremiumSettings,
    val theme: ProviderTheme? = null
) {
    /**
     * This is a getter with no backing field, so it is not serialized. It is true only for
     * isPremium=true with deviceLimitExceeded=false; for example, true with true gives false.
     */
    val hasPremiumAccess: Boolean
        get() = isPremium && !deviceLimitExceeded

    /**
     * Every property has a default, so decoding an empty object yields all defaults.
     * showServerDescription defaults to true, unlike the other Booleans. For pingOnUpdate and
     * hideCheck, null means unset, which differs from an explicit false.
     */
    @Serializable
    data class PremiumSettings(
        val serverDescription: String = "",
        val alwaysHwidEnable: Boolean = false,
        val expiryNotifications: Boolean = false,
        val resolveAddress: String? = null,
        val hostHeader: String? = null,
        val fragmentEnabled: Boolean = false,
        val fragmentLength: String? = null,
        val fragmentInterval: String? = null,
        val fragmentPackets: String? = null,
        // Server address resolution.
        val serverAddressResolveEnable: Boolean = false,
        val serverAddressResolveDnsDomain: String? = null,
        val serverAddressResolveDnsIp: String? = null,
        val liteMode: Boolean = false,
        val liteBigButton: Boolean = false,
        val botUrl: String? = null,
        val channelUrl: String? = null,
        val supportUrl: String? = null,
        // Icon keys for the bot, channel and support links.
        val botIconKey: String? = null,
        val channelIconKey: String? = null,
        val supportIconKey: String? = null,
        // HWIDs of the admins.
        val adminHwids: List<String> = emptyList(),
        // Announcement banner.
        val bannerEnabled: Boolean = false,
        val bannerText: String? = null,
        val bannerButtonText: String? = null,
        val bannerButtonUrl: String? = null,
        val bannerBgColor: String? = null,
        val bannerButtonColor: String? = null,
        // Expiry banner.
        val expiryBannerEnabled: Boolean = false,
        val expiryBannerText: String? = null,
        val expiryBannerButtonText: String? = null,
        val expiryBannerButtonUrl: String? = null,
        val expiryBannerBgColor: String? = null,
        val expiryBannerButtonColor: String? = null,
        val forceConnectionStyle: String? = null,
        val defaultPingProtocol: String? = null,
        val defaultSortOrder: String? = null,
        val defaultPingDisplayFormat: String? = null,
        val pingOnUpdate: Boolean? = null,
        // Show/hide the server description text.
        val showServerDescription: Boolean = true,
        val announceUrl: String? = null,
        val webPageUrl: String? = null,
        val hideCheck: Boolean? = null,
        // Extra fallback hosts.
        val fallbackHosts: List<String> = emptyList(),
    )
}
