/*
 * Holds only the latest user message for the whole app: each show call replaces the current event,
 * and dismiss sets it back to null.
 */
package llc.itdev.incy.dialogs

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Messages for the user; StatusBar shows the latest one.
 */
object EventDispatcher {
    enum class Kind { INFO, WARNING, ERROR }

    /**
     * at defaults to System.nanoTime, so two events with the same kind and text are still unequal
     * as data-class values.
     */
    data class Event(val kind: Kind, val message: String, val at: Long = System.nanoTime())

    private val mutableEvent = MutableStateFlow<Event?>(null)
    val event: StateFlow<Event?> = mutableEvent

    fun showInfo(message: String) { mutableEvent.value = Event(Kind.INFO, message) }
    fun showWarning(message: String) { mutableEvent.value = Event(Kind.WARNING, message) }
    fun showError(message: String) { mutableEvent.value = Event(Kind.ERROR, message) }
    fun dismiss() { mutableEvent.value = null }
}
