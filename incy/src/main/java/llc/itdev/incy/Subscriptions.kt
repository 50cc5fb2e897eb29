/*
 * Holds one subscription record as an immutable value, with generated equality, copy and toString
 * over all its fields.
 */
package llc.itdev.incy

/**
 * Flags such as isEnabled, hideUrl and hideCheck are Long rather than Boolean, and optional fields
 * are nullable, so callers must null-check and compare numbers themselves.
 */
data class Subscriptions(val id: String, val name: String, val customName: String?, val profileName: String?, val routingProfileName: String?, val url: String, val hwid: String?, val isEnabled: Long, val lastUpdated: Long?, val updateInterval: Long?, val serversCount: Long, val supportURL: String?, val webPageURL: String?, val announceURL: String?, val announce: String?, val userInfoUpload: Long?, val userInfoDownload: Long?, val userInfoTotal: Long?, val userInfoExpire: Long?, val createdAt: Long, val orderIndex: Long, val showOnHome: Long?, val importedViaCrypt1: Long, val fallbackHostsCsv: String, val hideUrl: Long, val hideCheck: Long, val bannerText: String?, val bannerButtonText: String?, val bannerButtonUrl: String?, val bannerBgColor: String?, val bannerButtonColor: String?)
