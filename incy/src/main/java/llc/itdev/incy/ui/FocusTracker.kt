package llc.itdev.incy.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Whether the main window has the keyboard focus.
 */
object FocusTracker {
    private val focused = MutableStateFlow(false)
    val isFocused: StateFlow<Boolean> = focused

    fun setFocused(value: Boolean) {
        focused.value = value
    }
}
