package llc.itdev.incy.domain.model

import java.net.URI
import java.net.URLDecoder
import java.util.UUID

/**
 * One server as the app uses it. A server imported as a whole xray JSON keeps it in rawJson.
 */
data class VLESSConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val address: String = "",
    val port: Int = 443,
    val uuid: String = "",
    val protocol: Protocol = Protocol.VLESS,
    val flow: String? = null,
    val encryption: String = "none",
    val network: String = "tcp",
    val security: String = "none",
    val sni: String? = null,
    val fingerprint: String? = null,
    val publicKey: String? = null,
    val shortId: String? = null,
    val spiderX: String? = null,
    val path: String? = null,
    val host: String? = null,
    val serviceName: String? = null,
    val rawJson: String? = null,
    val subscriptionId: String? = null,
    val position: Int = 0,
) {
    enum class Protocol { VLESS, JSON }

    /**
     * A blank name is shown as address:port, e.g. "example.com:443".
     */
    val displayName: String get() = name.ifBlank { "$address:$port" }

    companion object {
        /**
         * Parses `vless://uuid@host:port?type=…&security=…#name`; throws IllegalArgumentException
         * on a malformed link.
         */
        fun fromLink(link: String, subscriptionId: String? = null, position: Int = 0): VLESSConfig {
            val trimmed = link.trim()
            require(trimmed.startsWith("vless://", ignoreCase = true)) { "Not a vless:// link" }
            // URI syntax errors are rethrown as IllegalArgumentException, so callers need to
            // handle only one exception type.
            val uri = try { URI(trimmed) } catch (e: Exception) { throw IllegalArgumentException("Malformed vless link: ${e.message}") }
            val uuid = uri.rawUserInfo?.let { decode(it) }
            // URI returns an IPv6 host in brackets; they are stripped, so [::1] is stored as ::1.
            val host = uri.host?.removePrefix("[")?.removeSuffix("]")
            // uri.port is -1 when the link has no port, so a port is required here even though the
            // constructor defaults to 443.
            require(!uuid.isNullOrBlank() && !host.isNullOrBlank() && uri.port in 1..65535) {
                "Malformed vless link: uuid, host and port are required"
            }
            // Pairs without "=" are dropped, and for a repeated key associate keeps the last
            // value. Each pair is split at its first "=", so a value may itself contain "=".
            val query = (uri.rawQuery ?: "").split("&").filter { it.contains("=") }
                .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=")) }
            // Blank values count as missing, so "type=" gives the default tcp.
            fun param(key: String) = query[key]?.takeIf { it.isNotBlank() }
            return VLESSConfig(
                name = uri.rawFragment?.let { decode(it) } ?: "$host:${uri.port}",
                address = host,
                port = uri.port,
                uuid = uuid,
                flow = param("flow"),
                encryption = param("encryption") ?: "none",
                network = param("type") ?: "tcp",
                security = param("security") ?: "none",
                sni = param("sni"),
                fingerprint = param("fp"),
                publicKey = param("pbk"),
                shortId = param("sid"),
                spiderX = param("spx"),
                path = param("path"),
                host = param("host"),
                serviceName = param("serviceName"),
                subscriptionId = subscriptionId,
                position = position,
            )
        }

        /**
         * "+" is turned into %2B before decoding, so a literal plus survives instead of becoming a
         * space, e.g. b+c decodes to b+c.
         */
        private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)
    }
}
