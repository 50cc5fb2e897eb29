/*
 * Shows a confirm/cancel dialog with a shield badge by filling AppDialog's icon, title, text and
 * button slots. The cancel button and a dismiss request both call onDismiss, so callers handle a
 * single cancel path. Only the confirm button calls onConfirm.
 */
package llc.itdev.incy.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.locale.LocalStrings
import llc.itdev.incy.presentation.theme.LocalColors

/** Dialog with a shield icon, a title, a message and confirm/cancel buttons. */
@Composable
fun AdminElevationDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Colors and strings are read from composition locals once here. The slot lambdas below
    // capture these values instead of reading the locals themselves.
    val colors = LocalColors.current
    val strings = LocalStrings.current
    AppDialog(
        onDismissRequest = onDismiss,
        confirmButton = { AppButton(strings.confirm, onClick = onConfirm) },
        dismissButton = { AppSecondaryButton(strings.cancel, onClick = onDismiss) },
        icon = {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(colors.iconBackground, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription keeps the decorative shield out of accessibility
                // output, and the title text carries the meaning. The 24dp icon sits centred in
                // the 48dp circle.
                Icon(Icons.Default.Shield, null, Modifier.size(24.dp), tint = colors.iconTint)
            }
        },
        title = {
            Text(
                strings.title,
                color = colors.titleColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
            )
        },
        text = {
            Text(
                strings.message,
                color = colors.messageColor, fontSize = 13.sp, lineHeight = 18.sp
            )
        }
    )
}
