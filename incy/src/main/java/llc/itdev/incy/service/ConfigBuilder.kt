/*
 * Builds xray's JSON with org.json. build lays down the fixed inbounds, the outbounds in the order
 * proxy, direct, block, and the stats API. It then adds the tun inbound and socket marks in TUN
 * mode, and finally the routing rules, with the API rule always first, followed by the profile's
 * rules, DNS and fakedns. outbound either copies a proxy outbound out of a raw JSON config or
 * builds a VLESS one from the fields. AddContentViewModel also calls build, to read the proxy's
 * address back out.
 */
package llc.itdev.incy.service

import org.json.JSONArray
import org.json.JSONObject
import llc.itdev.incy.domain.model.DNSType
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.TunController

/**
 * Writes the xray JSON for a server: a SOCKS inbound on 127.0.0.1:10808, the stats API on
 * 127.0.0.1:10813, the server as outbound "proxy" and, with routing on, the profile's rules. In TUN
 * mode xray also brings up the tun device; its own outbound traffic carries mark 255, which the
 * Linux helper's routing rule lets past the tunnel.
 */
object ConfigBuilder {
    const val SOCKS_PORT = 10808
    const val API_PORT = 10813

    /**
     * routing null leaves only the API rule, with no DNS section and no domain strategy.
     */
    fun build(config: VLESSConfig, routing: RoutingProfile? = null, tun: Boolean = false): String {
        // Outbound order matters: index 0 must be the proxy, because the TUN loop below marks
        // indexes 0 and 1, and AddContentViewModel reads index 0.
        val root = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray()
                .put(JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", SOCKS_PORT)
                    .put("protocol", "socks").put("settings", JSONObject().put("auth", "noauth").put("udp", true)))
                .put(JSONObject().put("tag", "api").put("listen", "127.0.0.1").put("port", API_PORT)
                    .put("protocol", "dokodemo-door").put("settings", JSONObject().put("address", "127.0.0.1"))))
            .put("outbounds", JSONArray()
                .put(outbound(config))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole")))
            .put("api", JSONObject().put("tag", "api").put("services", JSONArray().put("StatsService")))
            .put("stats", JSONObject())
            .put("policy", JSONObject().put("system",
                JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true)))
        if (tun) {
            root.getJSONArray("inbounds").put(JSONObject().put("tag", "tun").put("protocol", "tun")
                .put("settings", JSONObject().put("name", TunController.TUN_DEVICE).put("MTU", 1500)))
            val outbounds = root.getJSONArray("outbounds")
            // Marks the proxy and direct outbounds; the block outbound at index 2 is left without
            // a mark.
            for (i in 0 until 2) {
                val outbound = outbounds.getJSONObject(i)
                // Missing streamSettings and sockopt objects are created and existing keys are
                // kept, so a raw outbound's own sockopt only gains the mark.
                val stream = outbound.optJSONObject("streamSettings") ?: JSONObject().also { outbound.put("streamSettings", it) }
                (stream.optJSONObject("sockopt") ?: JSONObject().also { stream.put("sockopt", it) }).put("mark", 255)
            }
        }
        // xray checks rules in order, so the stats traffic from the api inbound reaches the api
        // outbound before any profile rule can claim it.
        val rules = JSONArray().put(rule("inboundTag", listOf("api"), "api"))
        val routingJson = JSONObject().put("rules", rules)
        if (routing != null) {
            routingJson.put("domainStrategy", routing.domainStrategy.value)
            profileRules(routing).forEach { rules.put(it) }
            root.put("dns", dns(routing))
            if (routing.enableFakeDNS) {
                // Added only together with the fakedns DNS server that dns puts first.
                root.put("fakedns", JSONArray().put(JSONObject().put("ipPool", "198.18.0.0/15").put("poolSize", 65535)))
            }
        }
        root.put("routing", routingJson)
        // Pretty-printed with an indent of 2.
        return root.toString(2)
    }

    /** The proxy outbound: the first proxying outbound of a raw JSON config, else built from the fields. */
    private fun outbound(config: VLESSConfig): JSONObject {
        // A non-blank raw JSON takes precedence, and the address, uuid and stream fields are then
        // not used.
        config.rawJson?.takeIf { it.isNotBlank() }?.let { raw ->
            val json = JSONObject(raw)
            // Without an outbounds array, the whole object is treated as a single outbound.
            val candidates = json.optJSONArray("outbounds")?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
                ?: listOf(json)
            // A "proxy" tag wins. Otherwise the first outbound whose protocol is not freedom,
            // blackhole, dns or missing is taken; for example, [freedom "direct", vless "out"]
            // picks "out".
            val found = candidates.firstOrNull { it.optString("tag") == "proxy" }
                ?: candidates.firstOrNull { it.optString("protocol") !in listOf("freedom", "blackhole", "dns", "") }
                ?: throw IllegalArgumentException("The JSON config has no proxy outbound")
            // Copied through toString so that forcing the tag to "proxy", which the routing rules
            // target, leaves the parsed raw object untouched.
            return JSONObject(found.toString()).put("tag", "proxy")
        }
        // A blank encryption is written as "none".
        val user = JSONObject().put("id", config.uuid).put("encryption", config.encryption.ifBlank { "none" })
        config.flow?.let { user.put("flow", it) }
        val stream = JSONObject().put("network", config.network).put("security", config.security)
        // Any security other than tls or reality adds no settings object.
        when (config.security) {
            "tls" -> stream.put("tlsSettings", JSONObject().apply {
                config.sni?.let { put("serverName", it) }
                config.fingerprint?.let { put("fingerprint", it) }
            })
            "reality" -> stream.put("realitySettings", JSONObject().apply {
                config.sni?.let { put("serverName", it) }
                config.fingerprint?.let { put("fingerprint", it) }
                config.publicKey?.let { put("publicKey", it) }
                config.shortId?.let { put("shortId", it) }
                config.spiderX?.let { put("spiderX", it) }
            })
        }
        when (config.network) {
            "ws", "httpupgrade", "xhttp", "splithttp" -> stream.put("${config.network}Settings", JSONObject().apply {
                config.path?.let { put("path", it) }
                config.host?.let { if (config.network == "ws") put("headers", JSONObject().put("Host", it)) else put("host", it) }
            })
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", config.serviceName ?: ""))
        }
        return JSONObject().put("tag", "proxy").put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                .put("address", config.address).put("port", config.port).put("users", JSONArray().put(user)))))
            .put("streamSettings", stream)
    }

    /**
     * Block, proxy and direct rules in the profile's route order; domains before IPs in each. The core
     * reads an IPv4-mapped range as IPv4 and refuses its /96 mask; it unmaps such destinations before
     * routing, so the IPv4 private ranges already cover them.
     */
    private fun profileRules(profile: RoutingProfile): List<JSONObject> {
        val privateRanges = RoutingProfile.privateIPRanges.filterNot { it.startsWith("::ffff:") }
        val byKind = mapOf(
            "BLOCK" to Triple(profile.blockDomains, profile.blockIP, "block"),
            "PROXY" to Triple(profile.proxyDomains, profile.proxyIP, "proxy"),
            "DIRECT" to Triple(profile.directDomains,
                profile.directIP + if (profile.bypassPrivateIPs) privateRanges else emptyList(), "direct"),
        )
        // The order name is split on "_", so a name like "BLOCK_PROXY_DIRECT" yields the block
        // rules first. A segment missing from byKind makes getValue throw.
        val rules = profile.routeOrder.name.split("_").flatMap { kind ->
            val (domains, ips, tag) = byKind.getValue(kind)
            // Empty lists give no rule; IP lists are deduplicated, domain lists are not.
            listOfNotNull(
                domains.takeIf { it.isNotEmpty() }?.let { rule("domain", it, tag) },
                ips.distinct().takeIf { it.isNotEmpty() }?.let { rule("ip", it, tag) },
            )
        }
        // Without global proxy, whatever no rule matched goes direct.
        val fallback = if (profile.globalProxy) emptyList()
            else listOf(JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "direct"))
        return rules + fallback
    }

    private fun dns(profile: RoutingProfile): JSONObject {
        // DoH uses the domain when one is set; every other case uses the IP.
        fun server(type: DNSType, domain: String, ip: String) =
            if (type == DNSType.DOH && domain.isNotBlank()) domain else ip
        val servers = JSONArray()
        if (profile.enableFakeDNS) servers.put("fakedns")
        val domestic = server(profile.domesticDNSType, profile.domesticDNSDomain, profile.domesticDNSIP)
        // The domestic server answers only for the direct domains, and is left out when there are
        // none or its address is blank.
        if (profile.directDomains.isNotEmpty() && domestic.isNotBlank()) {
            servers.put(JSONObject().put("address", domestic).put("domains", JSONArray(profile.directDomains)))
        }
        // The remote server comes last and has no domain list, so it answers everything the
        // earlier entries do not.
        servers.put(server(profile.remoteDNSType, profile.remoteDNSDomain, profile.remoteDNSIP))
        return JSONObject().put("hosts", JSONObject(profile.dnsHosts)).put("servers", servers)
    }

    /**
     * Builds one field rule that sends the listed values to tag.
     */
    private fun rule(key: String, values: List<String>, tag: String) =
        JSONObject().put("type", "field").put(key, JSONArray(values)).put("outboundTag", tag)
}
