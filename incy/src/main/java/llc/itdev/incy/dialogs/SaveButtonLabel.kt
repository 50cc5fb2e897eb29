/*
 * Shows a save button's text in semibold type: Saved when flag(savedState) returns true, otherwise
 * Save; the RowScope receiver means it can only be called inside row content.
 */
package llc.itdev.incy.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.SaveButtonLabel(savedState: MutableState<Boolean>) = Text(
    text       = if (flag(savedState)) "Saved" else "Save",
    fontWeight = FontWeight.SemiBold)
