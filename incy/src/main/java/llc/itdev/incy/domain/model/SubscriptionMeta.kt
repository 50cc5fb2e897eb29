package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * From the `subscription-userinfo` header: bytes, and expiry in epoch seconds.
 */
@Serializable
data class SubscriptionUserInfo(
    val upload: Long = 0,
    val download: Long = 0,
    val total: Long = 0,
    val expire: Long = 0,
)

/**
 * A provider's own colours; each colour is a hex string.
 */
@Serializable
data class ProviderTheme(
    val enabled: Boolean = false,
    val darkMode: Boolean = true,
    val primaryColor: String? = null,
    val secondaryColor: String? = null,
    val tertiaryColor: String? = null,
    val backgroundColor: String? = null,
    val surfaceColor: String? = null,
    val errorColor: String? = null,
    val outlineColor: String? = null,
    val fontName: String? = null,
    val fontSize: Float? = null,
)

/**
 * The metadata a subscription response carries in its headers.
 */
data class SubscriptionMetadata(
    val title: String? = null,
    val updateInterval: Long? = null,
    val hasUserInfo: Boolean = false,
    val userInfo: SubscriptionUserInfo? = null,
    val supportUrl: String? = null,
    val webPageUrl: String? = null,
    val announce: String? = null,
    val announceUrl: String? = null,
    val buttonText: String? = null,
    val buttonUrl: String? = null,
    val pingUrl: String? = null,
    val fragmentationEnabled: Boolean? = null,
    val fragmentPackets: String? = null,
    val fragmentLength: String? = null,
    val fragmentInterval: String? = null,
    val noiseEnabled: Boolean? = null,
    val noiseType: String? = null,
    val noisePacket: String? = null,
    val noiseDelay: String? = null,
)
