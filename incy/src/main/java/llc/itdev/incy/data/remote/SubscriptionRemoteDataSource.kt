/*
 * Downloads one subscription and turns the response into Content. fetch tries the base URL and
 * then the same URL on each fallback host, in order, and returns the first response with a 2xx
 * status that parses. parse decodes the body when it is base64, keeps the vless links, and reads
 * metadata, optional flags and an optional routing profile from the headers. When every URL fails,
 * the result holds the last failure.
 */
package llc.itdev.incy.data.remote

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionMetadata
import llc.itdev.incy.domain.model.SubscriptionUserInfo
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.AppLogger

/**
 * Fetches a subscription: the body is a list of links (plain or base64), the headers carry its
 * metadata and, optionally, a routing profile as a share string.
 */
class SubscriptionRemoteDataSource(
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build()
) {
    /**
     * configs keeps only the links that parsed. routingProfile is null when the header is absent
     * or cannot be decoded.
     */
    data class Content(
        val configs: List<VLESSConfig>,
        val metadata: SubscriptionMetadata,
        val routingProfile: RoutingProfile?,
        val disableRouting: Boolean,
    )

    /**
     * Tries the subscription's URL, then the same URL on each fallback host.
     */
    suspend fun fetch(subscription: Subscription, userAgent: String?): Result<Content> = withContext(Dispatchers.IO) {
        /**
         * Fallback hosts for which withHost returns null are skipped; the base URL is always tried
         * first.
         */
        val urls = listOf(subscription.baseUrl) + subscription.fallbackHosts.mapNotNull { subscription.withHost(it) }
        /**
         * This value is replaced after each failed attempt, so the returned failure names the last
         * URL tried.
         */
        var failure: Exception = Exception("No URL")
        for (url in urls) {
            try {
                // Each request has a 20-second overall timeout on top of the client's 10-second
                // connect timeout. A null user agent is sent as "INCY".
                val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(20)).GET()
                    .header("User-Agent", userAgent ?: "INCY").build()
                val response = client.send(request, HttpResponse.BodyHandlers.ofString())
                // Redirects are followed by the client first. A final status outside 2xx is thrown
                // so the next URL is tried.
                if (response.statusCode() !in 200..299) throw Exception("HTTP ${response.statusCode()}")
                // The first success returns at once, so later hosts are not contacted. An
                // exception from parse is caught like a network error and moves on to the next
                // URL.
                return@withContext Result.success(parse(subscription.id, response.body(), response.headers()))
            } catch (e: Exception) {
                // A refused connection's exception has no message: name the URL and the first reason found.
                val reason = generateSequence<Throwable>(e) { it.cause }.firstNotNullOfOrNull { it.message } ?: e.javaClass.simpleName
                AppLogger.warn("SubRemote", "Fetch $url failed: $reason")
                failure = Exception("Could not fetch $url: $reason", e)
            }
        }
        Result.failure(failure)
    }

    private fun parse(subscriptionId: String, body: String, headers: java.net.http.HttpHeaders): Content {
        // A value is trimmed, an empty one counts as absent, and a value with a "base64:" prefix
        // is decoded.
        fun header(name: String) = headers.firstValue(name).orElse(null)?.trim()?.takeIf { it.isNotEmpty() }?.let { decodeText(it) }
        // The decoded body is used only if it contains "://". Otherwise, including when decoding
        // fails, the raw body is parsed as is.
        val text = decodeBase64(body.trim())?.takeIf { it.contains("://") } ?: body
        // The index passed to fromLink counts among vless lines, including ones that fail. For
        // example, with three lines and a bad second one, the kept configs get 0 and 2.
        val configs = text.lines().map { it.trim() }.filter { it.startsWith("vless://", ignoreCase = true) }
            .mapIndexedNotNull { i, line ->
                runCatching { VLESSConfig.fromLink(line, subscriptionId, i) }
                    .onFailure { AppLogger.warn("SubRemote", "Skipped link: ${it.message}") }.getOrNull()
            }
        // For example, "upload=10; download=20; total=100" gives a map of those three keys. A part
        // without exactly one "=" is dropped, and a value that is not a number becomes 0.
        val userInfo = header("subscription-userinfo")?.split(";")?.mapNotNull { part ->
            part.split("=").takeIf { it.size == 2 }?.let { it[0].trim() to (it[1].trim().toLongOrNull() ?: 0L) }
        }?.toMap()
        // Null when the header is absent. "1" or "true" in any case means true; any other value
        // means false.
        fun flag(name: String) = header(name)?.let { it == "1" || it.equals("true", ignoreCase = true) }
        val metadata = SubscriptionMetadata(
            title = header("profile-title"),
            // The header is in hours; the subscription keeps milliseconds.
            updateInterval = header("profile-update-interval")?.toDoubleOrNull()?.let { (it * 3_600_000).toLong() },
            hasUserInfo = userInfo != null,
            userInfo = userInfo?.let {
                // Keys missing from the header become 0.
                SubscriptionUserInfo(it["upload"] ?: 0, it["download"] ?: 0, it["total"] ?: 0, it["expire"] ?: 0)
            },
            supportUrl = header("support-url"),
            webPageUrl = header("profile-web-page-url"),
            announce = header("announce"),
            announceUrl = header("announce-url"),
            pingUrl = header("ping-url"),
            fragmentationEnabled = flag("fragmentation-enable"),
            fragmentPackets = header("fragmentation-packets"),
            fragmentLength = header("fragmentation-length"),
            fragmentInterval = header("fragmentation-interval"),
            noiseEnabled = flag("noises-enable"),
            noiseType = header("noises-type"),
            noisePacket = header("noises-packet"),
            noiseDelay = header("noises-delay"),
        )
        // The routing header does not go through decodeText. It is tried as a share string first
        // and then as JSON.
        val routing = headers.firstValue("routing").orElse(null)?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { RoutingProfile.decodeShareString(it) ?: RoutingProfile.decodeJson(it) }
        // Routing is disabled only when the header is present and reads as true.
        return Content(configs, metadata, routing, flag("disable-routing") == true)
    }

    /** Header values may be sent as `base64:<text>`. */
    private fun decodeText(value: String): String =
        if (value.startsWith("base64:")) decodeBase64(value.removePrefix("base64:")) ?: value else value

    /**
     * Accepts both the standard and the URL-safe alphabet and ignores whitespace. Padding rounds
     * the length up to a multiple of 4; for example, 6 characters become 8 with two "=". Returns
     * null when the text is not valid base64.
     */
    private fun decodeBase64(s: String): String? = try {
        val compact = s.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/')
        String(Base64.getDecoder().decode(compact.padEnd((compact.length + 3) / 4 * 4, '=')), Charsets.UTF_8)
    } catch (_: Exception) {
        null
    }
}
