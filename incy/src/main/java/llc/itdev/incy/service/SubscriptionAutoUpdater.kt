/*
 * Periodically refreshes the enabled subscriptions that are due, then asks the routing profiles to
 * refresh theirs. start() registers this updater with the repository and launches a loop that
 * checks first and then waits, so the first check runs at once. A failed refresh is only logged
 * and never stops the loop.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import llc.itdev.incy.data.subscription.RoutingProfileRepository
import llc.itdev.incy.data.subscription.SubscriptionRepository

/**
 * Refreshes the enabled subscriptions and the imported routing profiles that are due, once at
 * start and then every few minutes.
 */
class SubscriptionAutoUpdater(
    private val repository: SubscriptionRepository,
    private val routingProfiles: RoutingProfileRepository? = null,
    private val checkEveryMs: Long = 5 * 60_000L,
    private val defaultIntervalMs: Long = 12 * 3_600_000L,
) {
    /**
     * Volatile, so other threads see the latest time written by onSubscriptionsRefreshed(); 0
     * means no refresh has been recorded yet.
     */
    @Volatile var lastRefreshAt: Long = 0
        private set

    fun start(scope: CoroutineScope): Job {
        repository.setAutoUpdater(this)
        return scope.launch {
            while (isActive) {
                refreshDue()
                // The default 5 * 60_000 gives 300000 ms, a check every five minutes; cancelling
                // the returned Job ends the loop.
                delay(checkEveryMs)
            }
        }
    }

    suspend fun refreshDue() {
        // first() reads a single snapshot of the subscriptions, and the 12-hour default (43200000
        // ms) goes to isUpdateDue.
        repository.subscriptions.first()
            .filter { it.isEnabled && it.isUpdateDue(defaultIntervalMs) }
            .forEach { sub ->
                repository.refreshSubscription(sub.id, false)
                    .onFailure { AppLogger.warn("AutoUpdate", "Refresh of ${sub.displayName} failed: ${it.message}") }
            }
        routingProfiles?.refreshDue()
    }

    fun onSubscriptionsRefreshed() {
        lastRefreshAt = System.currentTimeMillis()
    }
}
