/*
 * Copies the AWT window's focus gains and losses into FocusTracker's focused flag and ignores the
 * event details.
 */
package llc.itdev.incy

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import llc.itdev.incy.ui.FocusTracker

internal class FocusTrackerListener : WindowFocusListener {

    override fun windowGainedFocus(event: WindowEvent?) {
        FocusTracker.setFocused(true)
    }

    override fun windowLostFocus(event: WindowEvent?) {
        FocusTracker.setFocused(false)
    }
}
