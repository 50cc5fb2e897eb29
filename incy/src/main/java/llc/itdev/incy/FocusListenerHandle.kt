/*
 * Cleanup handle returned from the window's DisposableEffect. On dispose it removes the focus
 * listener from the AWT window it was added to.
 */
package llc.itdev.incy

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowFocusListener

internal class FocusListenerHandle(
    private val windowScope: FrameWindowScope,
    private val listener: FocusTrackerListener
) : DisposableEffectResult {

    override fun dispose() {
        windowScope.window.removeWindowFocusListener(listener)
    }
}
