/*
 * Holds one routing configuration (DNS servers, geo-data sources and hashes, direct/proxy/block
 * domain and IP lists, rule order and subscription data) as an immutable serializable value whose
 * JSON keys come from the SerialName annotations, not the property names. The companion object
 * builds the fixed built-in presets and new custom profiles, and turns JSON text or base64 share
 * strings back into profiles, returning null instead of throwing on bad input. Both decoders share
 * one lenient Json configuration. The two computed properties at the end read sourceURL,
 * sourceLastUpdated and updateInterval to decide whether a subscription refresh is due.
 */
package llc.itdev.incy.domain.model

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Routing profile: DNS settings, geo-data sources, domain/IP rules
 * and subscription metadata.
 */
@kotlinx.serialization.Serializable
data class RoutingProfile(
    // Identity
    @SerialName("id") val id: String = UUID.randomUUID().toString(),
    @SerialName("Name") val name: String,
    @SerialName("description") val description: String = "",
    @SerialName("type") val type: RoutingType = RoutingType.GLOBAL,

    // Core routing mode
    @SerialName("GlobalProxy") @Serializable(with = BoolAsStringSerializer::class) val globalProxy: Boolean = true,

    // === Remote DNS ===
    @SerialName("RemoteDNSType") val remoteDNSType: DNSType = DNSType.DOH,
    @SerialName("RemoteDNSDomain") val remoteDNSDomain: String = "https://cloudflare-dns.com/dns-query",
    @SerialName("RemoteDNSIP") val remoteDNSIP: String = "1.1.1.1",

    // === Domestic DNS ===
    @SerialName("DomesticDNSType") val domesticDNSType: DNSType = DNSType.DOU,
    @SerialName("DomesticDNSDomain") val domesticDNSDomain: String = "",
    @SerialName("DomesticDNSIP") val domesticDNSIP: String = "8.8.8.8",

    // === FakeDNS ===
    @SerialName("FakeDNS") @Serializable(with = BoolAsStringSerializer::class) val enableFakeDNS: Boolean = false,

    // === DNS Hosts mapping ===
    @SerialName("DnsHosts") val dnsHosts: Map<String, String> = defaultDnsHosts,

    // === DNS server addresses ===
    @SerialName("RemoteDns") val remoteDNS: String = "https://1.1.1.1/dns-query",
    @SerialName("DomesticDns") val domesticDNS: String = "8.8.8.8",

    // === GeoData ===
    @SerialName("Geoipurl") val geoipURL: String = "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geoip.dat",
    @SerialName("Geositeurl") val geositeURL: String = "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geosite.dat",
    @SerialName("LastUpdated") val geoDataUpdatedAt: String? = null,
    @SerialName("GeoipHash") val geoipHash: String? = null,
    @SerialName("GeositeHash") val geositeHash: String? = null,

    // === Direct/Proxy/Block sites ===
    @SerialName("DirectSites") val directDomains: List<String> = emptyList(),
    @SerialName("ProxySites") val proxyDomains: List<String> = emptyList(),
    @SerialName("BlockSites") val blockDomains: List<String> = emptyList(),

    // === Direct/Proxy/Block IPs ===
    @SerialName("DirectIp") val directIP: List<String> = emptyList(),
    @SerialName("ProxyIp") val proxyIP: List<String> = emptyList(),
    @SerialName("BlockIp") val blockIP: List<String> = emptyList(),

    // === Routing Strategy ===
    @SerialName("DomainStrategy") val domainStrategy: DomainStrategy = DomainStrategy.AS_IS,
    @SerialName("RouteOrder") val routeOrder: RouteOrder = RouteOrder.BLOCK_PROXY_DIRECT,

    // === Chunk files ===
    @SerialName("UseChunkFiles") 
    @Serializable(with = BoolAsStringSerializer::class) val useChunkFiles: Boolean = false,

    // === LAN bypass ===
    @SerialName("bypassPrivateIPs") val bypassPrivateIPs: Boolean = true,

    // === DNS Routing ===
    @SerialName("bypassLocalDNS") val bypassLocalDNS: Boolean = false,

    // === Metadata ===
    @SerialName("isDefault") val isBuiltIn: Boolean = false,
    @SerialName("isEditable") val isEditable: Boolean = true,
    @SerialName("sortOrder") val sortOrder: Int = 0,
    @SerialName("createdAt") val createdAt: Long = System.currentTimeMillis(),
    @SerialName("updatedAt") val updatedAt: Long = System.currentTimeMillis(),

    // === Subscription source URL ===
    @SerialName("sourceURL") val sourceURL: String? = null,

    // === Auto-update interval for subscription (in seconds) ===
    @SerialName("updateInterval") val updateInterval: Long = 86400, // 24 hours default

    // === Time of the last subscription update, in milliseconds ===
    @SerialName("sourceLastUpdated") val sourceLastUpdated: Long? = null
) {

    // Factories and decoders that return new instances; none of them keeps state between calls,
    // apart from the shared constant lists and Json configuration below.
    companion object {
        /**
         * The fixed id "default" lets this profile be found the same way on every call, while
         * isBuiltIn = true and isEditable = false mark it as a preset; createdAt and updatedAt
         * still take the current time on each call.
         */
        fun createDefault(): RoutingProfile = RoutingProfile(
            id = "default",
            name = "Глобальный",
            type = RoutingType.GLOBAL,
            description = "Весь трафик через VPN",
            globalProxy = true,
            blockDomains = listOf("geosite:category-ads"),
            dnsHosts = defaultDnsHosts,
            routeOrder = RouteOrder.BLOCK_PROXY_DIRECT,
            isBuiltIn = true,
            isEditable = false,
            sortOrder = 0
        )

        /**
         * Each call gets a fresh random UUID, so two custom profiles with the same name stay
         * distinct; sortOrder 100 is larger than the presets' 0 to 2.
         */
        fun createCustom(name: String): RoutingProfile = RoutingProfile(
            id = UUID.randomUUID().toString(),
            name = name,
            type = RoutingType.CUSTOM,
            description = "Пользовательский профиль",
            globalProxy = true,
            isEditable = true,
            sortOrder = 100,
            useChunkFiles = false,
            bypassLocalDNS = false
        )

        /**
         * Builds three new instances on every call, with sortOrder 0, 1 and 2 in list order; the
         * first is exactly createDefault().
         */
        fun getPresets(): List<RoutingProfile> = listOf(
            createDefault(),
            RoutingProfile(
                id = "bypass_lan",
                name = "Обход LAN",
                type = RoutingType.BYPASS_LAN,
                description = "Локальные адреса напрямую",
                globalProxy = true,
                directIP = listOf(
                    "10.0.0.0/8",
                    "172.16.0.0/12",
                    "192.168.0.0/16",
                    "169.254.0.0/16",
                    "224.0.0.0/4",
                    "255.255.255.255/32"
                ),
                blockDomains = listOf("geosite:category-ads"),
                dnsHosts = defaultDnsHosts,
                useChunkFiles = false,
                bypassPrivateIPs = true,
                bypassLocalDNS = false,
                routeOrder = RouteOrder.BLOCK_PROXY_DIRECT,
                isBuiltIn = true,
                isEditable = false,
                sortOrder = 1
            ),
            RoutingProfile(
                id = "bypass_cn",
                name = "Китай",
                type = RoutingType.BYPASS_REGION,
                description = "Китайские сайты напрямую",
                globalProxy = true,
                directIP = listOf("geoip:cn", "geoip:private", "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16"),
                directDomains = listOf("geosite:cn", "geosite:geolocation-cn"),
                blockDomains = listOf("geosite:category-ads"),
                dnsHosts = mapOf("cloudflare-dns.com" to "1.1.1.1"),
                domesticDNSIP = "223.5.5.5",
                useChunkFiles = false,
                bypassLocalDNS = false,
                routeOrder = RouteOrder.BLOCK_PROXY_DIRECT,
                domainStrategy = DomainStrategy.IP_IF_NON_MATCH,
                isBuiltIn = true,
                isEditable = false,
                sortOrder = 2
            )
        )

        // Decodes a base64 (URL-safe or standard) share string; falls back to the raw input on failure
        fun decodeShareString(encoded: String): RoutingProfile? {
            // Any exception in the first attempt, whether from Base64 decoding or from JSON
            // parsing, falls through to the second attempt below.
            return try {
                // java.util.Base64.getDecoder() accepts only the standard alphabet, so URL-safe
                // '-' and '_' are mapped to '+' and '/'; standard input contains neither character
                // and passes through unchanged.
                val normalizedEncoded = encoded
                    .replace("-", "+")
                    .replace("_", "/")
                // Rounds the length up to a multiple of 4 with '=', because share strings often
                // drop padding; for example, length 10 gives (10 + 3) / 4 * 4 = 12, so two '=' are
                // added, while length 8 stays 8.
                val paddedEncoded = normalizedEncoded.padEnd(
                    (normalizedEncoded.length + 3) / 4 * 4,
                    '='
                )
                val jsonBytes = java.util.Base64.getDecoder().decode(paddedEncoded)
                val jsonString = String(jsonBytes, Charsets.UTF_8)
                // Decoding throws if the JSON has no "Name" key, since name has no default;
                // unknown keys and bad enum values are tolerated by lenientJson.
                RoutingProfile.lenientJson.decodeFromString<RoutingProfile>(jsonString)
            } catch (e: Exception) {
                try {
                    // The second attempt pads the untouched input with the same formula and skips
                    // the character mapping.
                    val paddedOriginal = encoded
                        .padEnd(
                            (encoded.length + 3) / 4 * 4,
                            '='
                        )
                    val jsonBytesOrig = java.util.Base64.getDecoder().decode(paddedOriginal)
                    val jsonStringOrig = String(jsonBytesOrig, Charsets.UTF_8)
                    RoutingProfile.lenientJson.decodeFromString<RoutingProfile>(jsonStringOrig)
                } catch (e2: Exception) {
                    // Null means neither attempt produced a profile; callers get no detail about
                    // which step failed.
                    null
                }
            }
        }

        /**
         * ignoreUnknownKeys skips fields this class does not declare; coerceInputValues replaces a
         * JSON null for a non-null property, or an unknown enum name, with that property's
         * default; isLenient accepts relaxed JSON such as unquoted strings.
         */
        private val lenientJson = kotlinx.serialization.json.Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
            isLenient = true
        }

        /**
         * Parses plain JSON with the same lenient rules as share strings; malformed text or a
         * missing required field yields null instead of an exception.
         */
        fun decodeJson(json: String): RoutingProfile? {
            return try {
                RoutingProfile.lenientJson.decodeFromString<RoutingProfile>(json)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Static host-to-IP pairs used as the dnsHosts default, so each DNS server's hostname can
         * be resolved without a DNS lookup.
         */
        private val defaultDnsHosts = mapOf(
            "cloudflare-dns.com" to "1.1.1.1",
            "dns.google" to "8.8.8.8"
        )

        /**
         * IPv4 and IPv6 CIDR blocks for loopback, private, link-local, shared, documentation,
         * multicast, reserved and broadcast addresses.
         */
        internal val privateIPRanges = listOf(
            "10.0.0.0/8",
            "172.16.0.0/12",
            "192.168.0.0/16",
            "127.0.0.0/8",
            "169.254.0.0/16",
            "100.64.0.0/10",
            "192.0.0.0/24",
            "192.0.2.0/24",
            "198.51.100.0/24",
            "203.0.113.0/24",
            "224.0.0.0/4",
            "240.0.0.0/4",
            "255.255.255.255/32",
            "::1/128",
            "fc00::/7",
            "fe80::/10",
            "ff00::/8",
            "::ffff:0:0/96",
            "100::/64"
        )

        private val defaultBlockDomains = listOf(
            "domain:ads.google.com",
            "domain:analytics.google.com",
            "domain:doubleclick.net",
            "domain:googlesyndication.com",
            "domain:adservice.google.com"
        )
    }

    // === Convenience accessors ===
    val hasSourceURL: Boolean get() = !sourceURL.isNullOrBlank()
    // True only when a non-blank sourceURL exists and the profile has never been refreshed, or
    // when at least updateInterval seconds have passed since the last refresh.
    val isUpdateDue: Boolean
        get() {
            if (!hasSourceURL) return false
            val lastChecked = sourceLastUpdated
            // A profile with a source but no recorded refresh is due right away.
            if (lastChecked == null) return true
            // updateInterval is in seconds and sourceLastUpdated is in milliseconds, hence the
            // factor of 1000; with the default 86400, the threshold is 86,400,000 ms, so a refresh
            // 90,000,000 ms ago is due, and a clock set earlier than sourceLastUpdated gives a
            // negative difference, so the profile is not due.
            return (System.currentTimeMillis() - lastChecked) >= (updateInterval * 1000L)
        }
}
