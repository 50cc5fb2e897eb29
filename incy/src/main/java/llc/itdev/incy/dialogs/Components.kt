/*
 * Shared Compose pieces for dialogs and overlays, each coloured from LocalColors.current so they
 * follow the active theme. The field helpers all take the full width, stay on one line and leave
 * the value to the caller. StatusBar and UpdatePrompt are BoxScope extensions: they must be placed
 * inside a Box, where they align to its bottom centre or top-right corner. StatusBar is driven
 * entirely by EventDispatcher; it reads the current event and clears it with dismiss after a
 * timeout or on click.
 */
package llc.itdev.incy.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import llc.itdev.incy.locale.LocalStrings
import llc.itdev.incy.presentation.theme.LocalColors

/**
 * Only the container colour is set here; every slot is passed through unchanged.
 */
@Composable
fun AppDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    icon: @Composable () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismissRequest,
    confirmButton = confirmButton,
    dismissButton = dismissButton,
    icon = icon,
    title = title,
    text = text,
    containerColor = LocalColors.current.surface,
)

/**
 * White text on the theme accent colour; with enabled false, Material draws the button in its
 * disabled style.
 */
@Composable
fun AppButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) = Button(
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    colors = ButtonDefaults.buttonColors(containerColor = LocalColors.current.accent, contentColor = Color.White),
) { Text(text, fontWeight = FontWeight.SemiBold) }

/**
 * Outlined and in the secondary text colour, for the less prominent action beside an AppButton.
 */
@Composable
fun AppSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) = OutlinedButton(
    onClick = onClick,
    modifier = modifier,
    colors = ButtonDefaults.outlinedButtonColors(contentColor = LocalColors.current.textSecondary),
) { Text(text) }

/**
 * Small, bold, muted text with extra space above, used to separate groups of fields.
 */
@Composable
fun SectionHeader(text: String) = Text(
    text = text,
    modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
    color = LocalColors.current.textMuted,
    fontSize = 11.sp,
    fontWeight = FontWeight.Bold,
)

/**
 * The field ignores every change, and readOnly refuses edits while still allowing focus and text
 * selection.
 */
@Composable
fun ReadOnlyField(label: String, value: String) = OutlinedTextField(
    value = value, onValueChange = {}, readOnly = true, label = { Text(label) },
    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), singleLine = true,
)

@Composable
fun EditableField(label: String, value: String, onValueChange: (String) -> Unit) = OutlinedTextField(
    value = value, onValueChange = onValueChange, label = { Text(label) },
    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), singleLine = true,
)

/** A text field whose value is picked from options with the arrow. */
@Composable
fun DropdownField(label: String, value: String, options: List<String>, onValueChange: (String) -> Unit) {
    // The open state is remembered per call site, so each DropdownField has its own menu.
    val expanded = remember { mutableStateOf(false) }
    Box {
        // Typing stays enabled, so a value outside options can still be entered.
        OutlinedTextField(
            value = value, onValueChange = onValueChange, label = { Text(label) }, singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            trailingIcon = { DropdownArrow(LocalColors.current, expanded) },
        )
        // A tap outside the menu closes it through setFlag; DropdownArrow and OptionsMenuContent
        // receive this same state object.
        DropdownMenu(expanded = flag(expanded), onDismissRequest = { setFlag(expanded, false) }) {
            OptionsMenuContent(options, onValueChange, expanded)
        }
    }
}

/** The latest EventDispatcher message at the bottom of the window; it hides after 4 s (info) or 10 s. */
@Composable
fun BoxScope.StatusBar() {
    // collectAsState recomposes the bar whenever a new event or null is posted.
    val event by EventDispatcher.event.collectAsState()
    // Nothing is drawn while no event is pending.
    val current = event ?: return
    val colors = LocalColors.current
    // Keyed on the event, so each new message restarts the timer. Because Event holds a nanoTime
    // stamp, the same text posted twice still counts as a new key. If the bar leaves composition
    // early, the delay is cancelled.
    LaunchedEffect(current) {
        // 4000 ms for INFO; 10000 ms for WARNING and ERROR.
        delay(if (current.kind == EventDispatcher.Kind.INFO) 4000 else 10000)
        EventDispatcher.dismiss()
    }
    val tint = when (current.kind) {
        EventDispatcher.Kind.INFO -> colors.statusActive
        // WARNING uses a fixed colour rather than one from the theme.
        EventDispatcher.Kind.WARNING -> Color(0xFFE0A82E)
        EventDispatcher.Kind.ERROR -> colors.statusInactive
    }
    // The surface is painted first and the tint at 18% alpha over it. clickable comes before the
    // inner padding, so the padded area also responds to a click.
    Row(
        modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp).widthIn(max = 640.dp)
            .background(colors.surface, RoundedCornerShape(10.dp))
            .background(tint.copy(alpha = 0.18f), RoundedCornerShape(10.dp))
            .clickable { EventDispatcher.dismiss() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(current.message, color = colors.text, fontSize = 13.sp)
    }
}

/** The update prompt: the new version, download and dismiss. */
@Composable
fun BoxScope.UpdatePrompt(version: String, onDownload: () -> Unit, onDismiss: () -> Unit) {
    val colors = LocalColors.current
    val strings = LocalStrings.current
    Column(
        modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).widthIn(max = 320.dp)
            .background(colors.surface, RoundedCornerShape(12.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Replaces the %s placeholder in the localized text with the version, e.g. "Version %s"
        // with version 1.2 becomes "Version 1.2".
        Text(strings.updateAvailable.replace("%s", version), color = colors.text, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button label comes from UpdateDialogLabels.downloadButton rather than from
            // strings.
            Button(
                onClick = onDownload,
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = Color.White),
                content = UpdateDialogLabels.downloadButton,
            )
            AppSecondaryButton(strings.dismiss, onDismiss)
        }
    }
}
