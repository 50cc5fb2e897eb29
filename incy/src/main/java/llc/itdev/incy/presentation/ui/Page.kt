/*
 * Lists the sidebar pages in display order, each paired with its icon.
 */
package llc.itdev.incy.presentation.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class Page {
    HOME, SERVERS, SETTINGS;

    /**
     * The exhaustive when means a new entry must get an icon here before it compiles.
     */
    fun icon(): ImageVector = when (this) {
        HOME -> Icons.Default.Home
        SERVERS -> Icons.Default.Dns
        SETTINGS -> Icons.Default.Settings
    }
}
