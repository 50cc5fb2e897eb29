/*
 * Sets the AWT window background to the theme's background color, converting Compose's 0–1
 * channels to 0–255 (0.5 gives 127), and asks macOS for a transparent title bar. Any exception is
 * ignored.
 */
package llc.itdev.incy

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Color
import llc.itdev.incy.presentation.theme.ThemeColors

internal suspend fun applyTitleBarColor(
    themeColors: ThemeColors,
    windowScope: FrameWindowScope
) {
    try {
        val background = themeColors.background
        val awtBg = Color(
            (background.red * 255).toInt(),
            (background.green * 255).toInt(),
            (background.blue * 255).toInt()
        )
        windowScope.window.rootPane?.putClientProperty("apple.awt.transparentTitleBar", true)
        windowScope.window.background = awtBg
    } catch (e: Exception) {
        // Title bar styling is best effort
    }
}
