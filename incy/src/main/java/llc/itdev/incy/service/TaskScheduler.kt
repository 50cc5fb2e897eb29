package llc.itdev.incy.service

/**
 * Runs background work for the subscription repository. Nothing on the desktop hands one in: the
 * repository gets null and SubscriptionAutoUpdater does the periodic refresh.
 */
interface TaskScheduler
