/*
 * Draws a small muted down-arrow glyph that, when tapped, calls setFlag with the shared expand
 * state and true, so whatever owns that state can react.
 */
package llc.itdev.incy.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.ThemeColors

/**
 * Padding comes before clickable, so the 6dp end gap sits outside the tappable area.
 */
@Composable
fun DropdownArrow(theme: ThemeColors, expand: MutableState<Boolean>) = Text(
    text      = "▾",
    modifier  = Modifier.padding(end = 6.dp).clickable { setFlag(expand, true) },
    color     = theme.textMuted,
    fontSize  = 12.sp
)
