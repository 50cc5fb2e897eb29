/*
 * Holds two prebuilt composable lambdas that draw the close and copy icons. Callers can pass them
 * straight into icon slots without wrapping them.
 */
package llc.itdev.incy.dialogs

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Icons used by the config editor dialog.
object ConfigEditorIcons {
    
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close")
    }

    /**
     * Only the copy icon is given a size, 16dp. The close icon keeps Icon's default size.
     */
    val copyIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = "Copy",
            modifier = Modifier.size(16.dp),
        )
    }
}
