package llc.itdev.incy.data.subscription

import llc.itdev.incy.domain.model.Subscription

interface SubscriptionListener {
    /**
     * isNew is true when the subscription was just added and not yet fetched.
     */
    fun onSubscriptionUpdated(subscription: Subscription, isNew: Boolean = false)
}
