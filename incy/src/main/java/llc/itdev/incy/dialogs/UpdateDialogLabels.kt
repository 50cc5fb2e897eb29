package llc.itdev.incy.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Download button label used by the update dialog overlay.
object UpdateDialogLabels {
    /**
     * The RowScope receiver matches a Material button's content slot, and the object keeps one
     * lambda instance.
     */
    val downloadButton: @Composable RowScope.() -> Unit =
        { Text("Скачать", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
}
