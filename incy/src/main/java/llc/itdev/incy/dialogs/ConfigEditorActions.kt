/*
 * Renders a config editor's header and body in Compose: either a raw JSON text area or a sectioned
 * form of text fields, each bound to a MutableState holder the caller owns. Values are read
 * through helpers such as nameText and written through the set* functions below, which store the
 * new text and then clear isBusy. Save builds a copy of the given VLESSConfig from the current
 * state, hands it to onSave and then sets isBusy, which keeps the Save button disabled until the
 * next edit. In JSON mode a copy button puts the current JSON text on the AWT system clipboard.
 */
package llc.itdev.incy.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.theme.ThemeColors

/**
 * Holds the editor's inputs for one composition. hasRequiredFields and isDirty are plain Booleans
 * computed by the caller, so they change only when a new instance is built; together with isBusy
 * they decide whether Save is enabled.
 */
internal class ConfigEditorActions(
    private val jsonMode: Boolean,
    private val theme: ThemeColors,
    private val onSave: (VLESSConfig) -> Unit,
    private val config: VLESSConfig,
    private val hasRequiredFields: Boolean,
    private val isDirty: Boolean,
    private val onDismiss: () -> Unit,
    private val jsonState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val addressState: MutableState<String>,
    private val portState: MutableState<String>,
    private val uuidState: MutableState<String>,
    private val networkState: MutableState<String>,
    private val securityState: MutableState<String>,
    private val sniState: MutableState<String>,
    private val fingerprintState: MutableState<String>,
    private val flowState: MutableState<String>,
    private val publicKeyState: MutableState<String>,
    private val shortIdState: MutableState<String>,
    private val hostState: MutableState<String>,
    private val pathState: MutableState<String>,
    private val serviceNameState: MutableState<String>,
    private val isBusy: MutableState<Boolean>,
) {
    /**
     * Lays out a padded column with the title row (Save and close), a spacer, then the JSON area
     * or the form; either body takes the remaining height through weight(1f).
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Title reads "JSON Config" in JSON mode and "Edit Config" otherwise.
                Text("${"JSON".takeIf { jsonMode } ?: "Edit"} Config", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The click handler is rebuilt only when the mode, the callback or the base
                    // config changes; field values are read from the state holders at click time,
                    // not when the lambda is remembered.
                    val onSaveClick = remember(jsonMode, onSave, config) { {
                        // JSON mode replaces only rawJson; every other field of config is passed
                        // on unchanged.
                        if (jsonMode) {
                            onSave(
                                config.copy(
                                    rawJson = jsonText(jsonState)
                                )
                            )
                        } else {
                            val nameValue = nameText(nameState)
                            val addressValue = addressText(addressState)
                            // Text that is not a valid Int becomes null and the copy keeps
                            // config.port: "8443" saves 8443, while "44a", "" or "99999999999"
                            // keep the old port.
                            val portValue = portText(portState).toIntOrNull()
                            val uuidValue = uuidText(uuidState)
                            val networkValue = networkText(networkState)
                            val securityValue = securityText(securityState)
                            // Optional fields turn blank text (empty or whitespace only) into
                            // null, so "  " clears the SNI instead of saving spaces; name,
                            // address, uuid, network and security are saved exactly as typed, even
                            // when blank.
                            val sniValue = sniText(sniState).takeUnless { it.isBlank() }
                            val fingerprintValue = fingerprintText(fingerprintState).takeUnless { it.isBlank() }
                            val flowValue = flowText(flowState).takeUnless { it.isBlank() }
                            val publicKeyValue = publicKeyText(publicKeyState).takeUnless { it.isBlank() }
                            val shortIdValue = shortIdText(shortIdState).takeUnless { it.isBlank() }
                            val hostValue = hostText(hostState).takeUnless { it.isBlank() }
                            val pathValue = pathText(pathState).takeUnless { it.isBlank() }
                            val serviceNameValue = serviceNameText(serviceNameState).takeUnless { it.isBlank() }
                            
                            onSave(
                                config.copy(
                                    name = nameValue,
                                    address = addressValue,
                                    port = portValue ?: config.port,
                                    uuid = uuidValue,
                                    flow = flowValue,
                                    network = networkValue,
                                    security = securityValue,
                                    sni = sniValue,
                                    fingerprint = fingerprintValue,
                                    publicKey = publicKeyValue,
                                    shortId = shortIdValue,
                                    host = hostValue,
                                    path = pathValue,
                                    serviceName = serviceNameValue
                                )
                            )
                        }
                        // isBusy is set only after onSave returns, so if onSave throws, Save stays
                        // enabled.
                        setBusy(isBusy, true)
                    } }
                    val shape = RoundedCornerShape(10.dp)
                    Button(
                        onClick = onSaveClick,
                        enabled = hasRequiredFields && isDirty && !busyValue(isBusy),
                        shape = shape,
                    ) {
                        SaveButtonLabel(isBusy)
                    }
                    // Close calls onDismiss directly, so unsaved edits are not passed to onSave.
                    IconButton(
                        onClick = onDismiss,
                        content = ConfigEditorIcons.closeIcon,
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))

            // JSON mode shows a copy button above a single monospace field holding the whole
            // config text.
            if (jsonMode) {
                // JSON mode - multiline text field
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Any exception from the clipboard, such as when no system clipboard is
                    // available, is caught and ignored, so a failed copy changes nothing on
                    // screen.
                    val onCopy = remember { { 
                        try {
                            Toolkit.getDefaultToolkit().systemClipboard.setContents(
                                StringSelection(jsonText(jsonState)), null
                            )
                        } catch (e: Exception) { }
                    } }
                    IconButton(
                        onClick = onCopy,
                        content = ConfigEditorIcons.copyIcon,
                    )
                }
                // Each keystroke stores the text and clears isBusy, re-enabling Save after a
                // previous save.
                val onJsonChange = remember { { value: String -> setJsonText(jsonState, isBusy, value) } }
                // weight(1f) lets the JSON field fill the height left below the copy row.
                OutlinedTextField(
                    value = jsonText(jsonState),
                    onValueChange = onJsonChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp),
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = theme.accent,
                        unfocusedBorderColor = theme.border
                    )
                )
            } else {
                // Normal mode - form fields
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Protocol is display-only; onSaveClick never touches config.protocol, so a
                    // save keeps it.
                    SectionHeader("PROTOCOL")
                    ReadOnlyField("Protocol", config.protocol.name)

                    SectionHeader("SETTINGS")
                    // Each handler is remembered without keys, so it is built once and keeps the
                    // state holders it first captured; every one stores the value and then clears
                    // isBusy.
                    EditableField("Name", nameText(nameState), remember { { value: String -> setName(nameState, isBusy, value) } })
                    EditableField("Address", addressText(addressState), remember { { value: String -> setAddress(addressState, isBusy, value) } })
                    EditableField("Port", portText(portState), remember { { value: String -> setPort(portState, isBusy, value) } })
                    EditableField("UUID", uuidText(uuidState), remember { { value: String -> setUuid(uuidState, isBusy, value) } })
                    EditableField("Flow", flowText(flowState), remember { { value: String -> setFlow(flowState, isBusy, value) } })

                    SectionHeader("NETWORK")
                    // Network is free text; nothing here checks it against host, path or service
                    // name.
                    EditableField("Network", networkText(networkState), remember { { value: String -> setNetwork(networkState, isBusy, value) } })
                    EditableField("Host", hostText(hostState), remember { { value: String -> setHost(hostState, isBusy, value) } })
                    EditableField("Path", pathText(pathState), remember { { value: String -> setPath(pathState, isBusy, value) } })
                    EditableField("Service Name", serviceNameText(serviceNameState), remember { { value: String -> setServiceName(serviceNameState, isBusy, value) } })

                    SectionHeader("TLS")
                    // Security is free text like the other fields and, unlike the optional TLS
                    // fields, is saved as typed, even when blank.
                    EditableField("Security", securityText(securityState), remember { { value: String -> setSecurity(securityState, isBusy, value) } })
                    // Fingerprint is typed or picked from fingerprintOptions(); an empty value is
                    // saved as null.
                    DropdownField(
                        label = "Fingerprint",
                        value = fingerprintText(fingerprintState),
                        options = fingerprintOptions(),
                        onValueChange = remember { { value: String -> setFingerprint(fingerprintState, isBusy, value) } }
                    )
                    // A blank SNI is saved as null.
                    EditableField("SNI", sniText(sniState), remember { { value: String -> setSni(sniState, isBusy, value) } })

                    // Public key and short ID have no section header of their own, so they appear
                    // under TLS; a blank value in either is saved as null.
                    EditableField("Public Key", publicKeyText(publicKeyState), remember { { value: String -> setPublicKey(publicKeyState, isBusy, value) } })
                    EditableField("Short ID", shortIdText(shortIdState), remember { { value: String -> setShortId(shortIdState, isBusy, value) } })
                }
            }
        }
    }
}

/**
 * Stores the new JSON first, then clears isBusy, so an edit made after a save leaves Save enabled
 * again as long as the caller still reports the config as dirty.
 */
private fun setJsonText(jsonState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storeJson(jsonState, value)
    setBusy(isBusy, false)
}

/**
 * Same store-then-clear pattern as setJsonText; every form setter below follows it, so any edit
 * ends the busy state.
 */
private fun setName(nameState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storeName(nameState, value)
    setBusy(isBusy, false)
}

private fun setAddress(addressState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storeAddress(addressState, value)
    setBusy(isBusy, false)
}

/**
 * Stores the raw text unparsed; conversion to Int happens only when Save is clicked.
 */
private fun setPort(portState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storePort(portState, value)
    setBusy(isBusy, false)
}

private fun setUuid(uuidState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storeUuid(uuidState, value)
    setBusy(isBusy, false)
}

private fun setFlow(flowState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storeFlow(flowState, value)
    setBusy(isBusy, false)
}

private fun setNetwork(networkState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storeNetwork(networkState, value)
    setBusy(isBusy, false)
}

private fun setHost(hostState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storeHost(hostState, value)
    setBusy(isBusy, false)
}

private fun setPath(pathState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storePath(pathState, value)
    setBusy(isBusy, false)
}

private fun setServiceName(serviceNameState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storeServiceName(serviceNameState, value)
    setBusy(isBusy, false)
}

private fun setSecurity(securityState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storeSecurity(securityState, value)
    setBusy(isBusy, false)
}

/**
 * Called both for typed text and for a value picked in the dropdown; a blank entry is saved as
 * null.
 */
private fun setFingerprint(fingerprintState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storeFingerprint(fingerprintState, value)
    setBusy(isBusy, false)
}

private fun setSni(sniState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storeSni(sniState, value)
    setBusy(isBusy, false)
}

private fun setPublicKey(publicKeyState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storePublicKey(publicKeyState, value)
    setBusy(isBusy, false)
}

/**
 * Last of the form setters; like the others it only stores the text and clears isBusy, without
 * validating the value.
 */
private fun setShortId(shortIdState: MutableState<String>, isBusy: MutableState<Boolean>, value: String) {
    storeShortId(shortIdState, value)
    setBusy(isBusy, false)
}
