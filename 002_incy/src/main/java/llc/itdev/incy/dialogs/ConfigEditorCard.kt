package llc.itdev.incy.dialogs

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.theme.ThemeColors

/**
 * Holds no state of its own. Every field state is passed unchanged to ConfigEditorActions, so the
 * caller owns the field text and keeps it across recompositions.
 */
@Composable
fun ConfigEditorCard(
    theme: ThemeColors,
    jsonMode: Boolean,
    onSave: (VLESSConfig) -> Unit,
    config: VLESSConfig?,
    isNew: Boolean,
    isEditable: Boolean,
    onDismiss: () -> Unit,
    jsonState: MutableState<String>,
    nameState: MutableState<String>,
    addressState: MutableState<String>,
    portState: MutableState<String>,
    uuidState: MutableState<String>,
    networkState: MutableState<String>,
    hostState: MutableState<String>,
    pathState: MutableState<String>,
    snuState: MutableState<String>,
    sniState: MutableState<String>,
    fingerprintState: MutableState<String>,
    flowState: MutableState<String>,
    shortIdState: MutableState<String>,
    spiderXState: MutableState<String>,
    publicKeyState: MutableState<String>,
    savedState: MutableState<Boolean>
) {
    // The size caps come before the padding. The 16dp margin therefore comes out of the 540 x
    // 720dp limit, so the drawn card is at most 508 x 688dp.
    Card(
        modifier = Modifier
            .widthIn(max = 540.dp)
            .heightIn(max = 720.dp)
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = theme.surfaceColor())
    ) {
        ConfigEditorActions(
            jsonMode = jsonMode,
            theme = theme,
            onSave = onSave,
            config = config,
            isNew = isNew,
            isEditable = isEditable,
            onDismiss = onDismiss,
            jsonState = jsonState,
            nameState = nameState,
            addressState = addressState,
            portState = portState,
            uuidState = uuidState,
            networkState = networkState,
            hostState = hostState,
            pathState = pathState,
            snuState = snuState,
            sniState = sniState,
            fingerprintState = fingerprintState,
            flowState = flowState,
            shortIdState = shortIdState,
            spiderXState = spiderXState,
            publicKeyState = publicKeyState,
            savedState = savedState
        )
    }
}
