/*
 * Renders one option in small monospace text, showing auto in place of an empty option.
 */
package llc.itdev.incy.dialogs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
fun MonospaceOption(option: String) = Text(
    text       = option.ifEmpty { "auto" },
    fontFamily = FontFamily.Monospace,
    fontSize   = 12.sp
)
