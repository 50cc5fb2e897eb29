/*
 * Shows a VLESS server editor inside a themed, size-capped card. The card works out whether the
 * current input is enough to save and whether it differs from the stored config. It then hands
 * those two flags, the config and every field state to ConfigEditorActions. ConfigEditorActions
 * returns content that is run in the card's column scope.
 */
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
import llc.itdev.incy.presentation.theme.ThemeColors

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
    sniState: MutableState<String>,
    securityState: MutableState<String>,
    fingerprintState: MutableState<String>,
    flowState: MutableState<String>,
    shortIdState: MutableState<String>,
    serviceNameState: MutableState<String>,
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
        colors = CardDefaults.cardColors(containerColor = theme.surface)
    ) {
        // A new server starts from an empty config.
        val base = config ?: VLESSConfig()
        // In JSON mode only the raw text must be non-blank. In form mode name, address and uuid
        // are required, and port, network and the other fields may be empty. For example, name
        // "A", address "" and uuid "x" gives false.
        val hasRequiredFields = if (jsonMode) jsonState.value.isNotBlank() else
            nameState.value.isNotBlank() && addressState.value.isNotBlank() && uuidState.value.isNotBlank()
        // A new config always counts as changed. Otherwise each edited string is compared with the
        // stored value. Null optional fields are treated as empty, and the port is compared as
        // text. So a stored port of 443 with "0443" typed in counts as a change, even though the
        // number is the same. In JSON mode only the raw JSON text is compared.
        val isDirty = isNew || (if (jsonMode) jsonState.value != base.rawJson.orEmpty() else listOf(
            nameState.value to base.name, addressState.value to base.address, portState.value to base.port.toString(),
            uuidState.value to base.uuid, networkState.value to base.network, securityState.value to base.security,
            sniState.value to base.sni.orEmpty(), fingerprintState.value to base.fingerprint.orEmpty(),
            flowState.value to base.flow.orEmpty(), publicKeyState.value to base.publicKey.orEmpty(),
            shortIdState.value to base.shortId.orEmpty(), hostState.value to base.host.orEmpty(),
            pathState.value to base.path.orEmpty(), serviceNameState.value to base.serviceName.orEmpty(),
        ).any { (edited, saved) -> edited != saved })
        // Save readiness is combined with isEditable, so a read-only config never reports its
        // required fields as present. savedState is passed on as isBusy. The function that
        // ConfigEditorActions returns is applied to the card's column scope through (this).
        ConfigEditorActions(
            jsonMode = jsonMode,
            theme = theme,
            onSave = onSave,
            config = base,
            hasRequiredFields = hasRequiredFields && isEditable,
            isDirty = isDirty,
            onDismiss = onDismiss,
            jsonState = jsonState,
            nameState = nameState,
            addressState = addressState,
            portState = portState,
            uuidState = uuidState,
            networkState = networkState,
            securityState = securityState,
            sniState = sniState,
            fingerprintState = fingerprintState,
            flowState = flowState,
            publicKeyState = publicKeyState,
            shortIdState = shortIdState,
            hostState = hostState,
            pathState = pathState,
            serviceNameState = serviceNameState,
            isBusy = savedState
        )(this)
    }
}
