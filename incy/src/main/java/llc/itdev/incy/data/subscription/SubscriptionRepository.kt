/*
 * Keeps subscriptions in a local store, fetches their contents from a remote source, and writes
 * the fetched configs, metadata, preferences and routing profile back. Both public and private
 * flows read the local store and fill in a cached premium config when a row has none.
 * addSubscription inserts a row and then calls refreshSubscription, which holds a per-id mutex
 * while it fetches, replaces configs, re-points a selection that vanished, updates the row and
 * finally notifies the listener and auto-updater. The listener and auto-updater are attached after
 * construction; until then their calls are skipped.
 */
package llc.itdev.incy.data.subscription

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalDataSource
import llc.itdev.incy.data.remote.ConfigCache
import llc.itdev.incy.data.remote.SubscriptionRemoteDataSource
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionMetadata
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.viewmodel.ConfigRepository
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.SubscriptionAutoUpdater
import llc.itdev.incy.service.TaskScheduler

/**
 * Every nullable dependency is used through a safe call or an early return, so a null one only
 * skips its step.
 */
class SubscriptionRepository(
    private val localStore: SubscriptionLocalDataSource,
    private val remoteStore: SubscriptionRemoteDataSource,
    private val configStore: ConfigRepository,
    private val profileImporter: RoutingProfileRepository?,
    private val preferences: PreferencesManager?,
    private val configCache: ConfigCache?,
    private val taskScheduler: TaskScheduler?
) {
    /**
     * Null until setListener is called; notifications are silently skipped before that.
     */
    private var listener: SubscriptionListener? = null
    private var autoUpdater: SubscriptionAutoUpdater? = null

    /**
     * Emits the full list on each local store change, each row passed through applyStoredConfig;
     * refreshAll takes only its first emission.
     */
    val subscriptions: Flow<List<Subscription>> = localStore.observeAll()
        .map { list -> list.map { applyStoredConfig(it) } }

    private val activeSubscriptions: Flow<List<Subscription>> = localStore.observeActive()
        .map { list -> list.map { applyStoredConfig(it) } }

    // One lock per subscription id so that refreshes of the same subscription never overlap.
    private val mutexes = ConcurrentHashMap<String, Mutex>()

    companion object {
        private fun findMatchingConfig(
            target: VLESSConfig,
            configs: List<VLESSConfig>
        ): VLESSConfig? {
            // Exact match on all endpoint fields first; otherwise match on address, port and network only.
            val strict = configs.firstOrNull {
                it.address == target.address &&
                it.port == target.port &&
                it.network == target.network &&
                it.path == target.path &&
                it.host == target.host
            }
            if (strict != null) return strict

            return configs.firstOrNull {
                it.address == target.address &&
                it.port == target.port &&
                it.network == target.network
            }
        }
    }

    fun setListener(l: SubscriptionListener) { listener = l }
    fun setAutoUpdater(updater: SubscriptionAutoUpdater) { autoUpdater = updater }

    /**
     * Only switches features on: a false or null flag leaves the stored preferences as they were,
     * and each null value is skipped rather than cleared.
     */
    private suspend fun applySettings(settings: SubscriptionMetadata) {
        val prefs = preferences ?: return
        if (settings.fragmentationEnabled == true) {
            prefs.setFragmentationEnabled(true)
            settings.fragmentPackets?.let { prefs.setFragmentPackets(it) }
            settings.fragmentLength?.let { prefs.setFragmentLength(it) }
            settings.fragmentInterval?.let { prefs.setFragmentInterval(it) }
        }
        if (settings.noiseEnabled == true) {
            prefs.setNoiseEnabled(true)
            settings.noiseType?.let { prefs.setNoiseType(it) }
            settings.noisePacket?.let { prefs.setNoisePacket(it) }
            settings.noiseDelay?.let { prefs.setNoiseDelay(it) }
        }
    }

    suspend fun addSubscription(
        rawLink: String,
        fullRefresh: Boolean = false
    ): Result<Subscription> {
        val (url, fragName) = Subscription.splitHash(rawLink)
        if (localStore.existsByUrl(url)) {
            return Result.failure(Exception("Subscription already exists"))
        }

        val nextOrder = localStore.getNextOrder()
        val ent = Subscription(
            id = UUID.randomUUID().toString(),
            name = url.substringAfterLast("/").take(30),
            url = url,
            hwid = fragName,
            orderIndex = nextOrder
        )

        localStore.insert(ent)
        listener?.onSubscriptionUpdated(ent, true)

        // Yields the entity as first inserted, not the refreshed row.
        return refreshSubscription(ent.id, true).map { ent }
    }

    suspend fun refreshSubscription(
        id: String,
        autoSelect: Boolean = true
    ): Result<Unit> {
        val mutex = mutexes.getOrPut(id) { Mutex() }
        return mutex.withLock {
            try {
                // Returning here leaves withLock, which releases the mutex.
                val ent = localStore.getById(id) ?: return Result.failure(Exception("Subscription not found"))

                // Read before configs are replaced so the old selection's id, name and position
                // are still known afterwards.
                val selectedConfig = configStore.observeSelectedConfig().first()
                val isSelectedSubscription = selectedConfig?.subscriptionId == id
                // An empty user agent is turned into null when passed to fetch.
                val userAgent = preferences?.subscriptionUserAgent?.first()

                // Merge the subscription's own fallback hosts with the premium settings' ones (stored or cached).
                val premiumFallbackHosts = ent.premiumConfig?.settings?.fallbackHosts
                    ?: configCache?.let { cache ->
                        ConfigCache.keyForUrl(ent.url)?.let { key -> cache.get(key)?.settings?.fallbackHosts }
                    }
                // Example: hosts ["a", " b "] plus premium ["b", ""] become ["a", "b"].
                val mergedFallbackHosts = (ent.fallbackHosts + (premiumFallbackHosts ?: emptyList()))
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                val withFallbackHosts = if (mergedFallbackHosts != ent.fallbackHosts) ent.copy(fallbackHosts = mergedFallbackHosts) else ent

                val fetched = remoteStore.fetch(withFallbackHosts, userAgent?.ifEmpty { null })
                // A failed fetch returns here before any config or subscription row is changed,
                // and the merged hosts are not saved.
                val content = fetched.getOrElse { error -> return Result.failure(error) }

                // Positions are renumbered 0 to n-1 in response order, which the by-position
                // fallback below relies on.
                val configs = content.configs.mapIndexed { index, config -> config.copy(position = index) }
                configStore.replaceConfigs(id, configs)

                // Keep a selection on this subscription alive when the selected config was replaced.
                if (isSelectedSubscription) {
                    val newConfigs = configStore.observeConfigs(id).first()
                    // isSelectedSubscription is only true when selectedConfig is non-null.
                    val previous = selectedConfig!!
                    if (newConfigs.none { it.id == previous.id }) {
                        val byName = newConfigs.firstOrNull { it.name == previous.name }
                        val byPosition = newConfigs.firstOrNull { it.position == previous.position }
                        // Priority is same name, then endpoint match, then same position; if none
                        // fits, the selection is left as is. Example: a selected "Berlin" at
                        // position 2 renamed to "DE" is found by endpoint, and failing that the
                        // config now at position 2 is chosen.
                        val replacement = byName ?: findMatchingConfig(previous, newConfigs) ?: byPosition
                        if (replacement != null) {
                            configStore.selectConfig(replacement.id)
                        }
                    }
                }

                val metadata = content.metadata
                // Most fields keep their stored value when the response omits them, but
                // the banner button fields are overwritten even with null.
                val refreshed = ent.copy(
                    profileName = metadata.title ?: ent.profileName,
                    lastUpdated = System.currentTimeMillis(),
                    updateInterval = metadata.updateInterval ?: ent.updateInterval,
                    serversCount = configs.size,
                    userInfo = if (metadata.hasUserInfo) metadata.userInfo else ent.userInfo,
                    supportURL = metadata.supportUrl ?: ent.supportURL,
                    webPageURL = metadata.webPageUrl ?: ent.webPageURL,
                    announce = metadata.announce ?: ent.announce,
                    announceURL = metadata.announceUrl ?: ent.announceURL,
                    bannerButtonText = metadata.buttonText,
                    bannerButtonUrl = metadata.buttonUrl,
                    fallbackHosts = withFallbackHosts.fallbackHosts
                )
                // Saved before the routing step, which writes the row again with
                // routingProfileName set.
                localStore.update(refreshed)

                metadata.pingUrl?.let { pingUrl -> preferences?.setPingUrl(pingUrl) }
                applySettings(metadata)

                val routingProfile = content.routingProfile
                // Routing is enabled before the import; if the import throws, routing stays
                // enabled, the error is only logged and the refresh still succeeds.
                if (routingProfile != null) {
                    AppLogger.info(
                        "SubRepo",
                        "Routing profile found: '" + routingProfile.name + "', sourceURL=" + (routingProfile.sourceURL ?: "none")
                    )
                    try {
                        preferences?.setRoutingEnabled(true)
                        profileImporter?.importProfile(routingProfile, autoSelect)
                        AppLogger.info(
                            "SubRepo",
                            "Routing profile '" + routingProfile.name + "' imported (autoSelect=" + autoSelect + ")"
                        )
                        // saveSubscription goes through insert, carrying every refreshed field
                        // plus the profile name.
                        saveSubscription(refreshed.copy(routingProfileName = routingProfile.name))
                        // A failed geo file download is only logged and does not undo the import
                        // or the saved profile name.
                        if (routingProfile.geoipURL.isNotBlank() || routingProfile.geositeURL.isNotBlank()) {
                            try {
                                profileImporter?.downloadGeoFiles(routingProfile)
                            } catch (e: Exception) {
                                AppLogger.warn("SubRepo", "Geo download failed: " + e.message)
                            }
                        }
                    } catch (e: Exception) {
                        AppLogger.error("SubRepo", "Routing profile import failed: " + e.message)
                    }
                }

                // disableRouting is honoured only when the response carries no routing profile.
                if (content.routingProfile == null) {
                    AppLogger.debug("SubRepo", "No routing profile in subscription response")
                    if (content.disableRouting) {
                        preferences?.setRoutingEnabled(false)
                    }
                }

                // Re-read from the store so the listener sees the row including any routing
                // profile name saved above.
                localStore.getById(id)?.let { updated -> listener?.onSubscriptionUpdated(updated) }
                autoUpdater?.onSubscriptionsRefreshed()
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Refreshes enabled subscriptions one after another with autoSelect false; results follow the
     * order of the first emitted list, and disabled ones get no entry.
     */
    suspend fun refreshAll(): List<Result<Unit>> {
        return subscriptions.first()
            .filter { it.isEnabled }
            .map { sub -> refreshSubscription(sub.id, false) }
    }

    /**
     * The row is read before deletion because its url is needed afterwards to find the cache key.
     */
    suspend fun removeSubscription(id: String) {
        val ent = localStore.getById(id)
        configStore.deleteConfigs(id)
        localStore.delete(id)
        if (ent != null && configCache != null) {
            ConfigCache.keyForUrl(ent.url)?.let { key -> configCache.remove(key) }
        }
    }

    suspend fun renameSubscription(id: String, newName: String) {
        val ent = localStore.getById(id) ?: return
        localStore.update(ent.copy(customName = newName))
    }

    /**
     * Each id gets its position in the list as order index; ids left out keep their old index.
     */
    suspend fun updateSortOrder(ids: List<String>) {
        ids.forEachIndexed { index, id -> localStore.updateOrder(id, index) }
    }

    suspend fun saveSubscription(sub: Subscription) {
        localStore.insert(sub)
    }

    /**
     * A stored premium config wins; the cache is consulted only when it is absent, and the result
     * is not written back to the store.
     */
    private fun applyStoredConfig(stored: Subscription): Subscription {
        if (stored.premiumConfig != null) return stored
        val cache = configCache ?: return stored
        val key = ConfigCache.keyForUrl(stored.url) ?: return stored
        val cached = cache.get(key) ?: return stored
        return stored.copy(premiumConfig = cached)
    }
}
