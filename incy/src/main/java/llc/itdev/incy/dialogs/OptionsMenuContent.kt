/*
 * Fills a dropdown column with one monospace item per option; tapping an item hands that option to
 * onSelect, then calls setFlag with expanded and false.
 */
package llc.itdev.incy.dialogs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.OptionsMenuContent(options: List<String>, onSelect: (String) -> Unit, expanded: MutableState<Boolean>) {
    // Report the chosen option, then close the menu
    fun selectOption(option: String) = option.run { onSelect(this); setFlag(expanded, false) }
    // An empty list adds no items, and duplicate strings produce duplicate rows.
    options.forEach { option ->
        DropdownMenuItem(
            text = { MonospaceOption(option) },
            onClick = { selectOption(option) }
        )
    }
}
