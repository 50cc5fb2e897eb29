/*
 * One-line helpers the config editor uses to read and write its MutableState holders, plus the
 * fixed list of fingerprint choices. Each helper only reads or assigns value, so a write through
 * any of them notifies every composable reading that state. The names do not tie a helper to a
 * field: any MutableState of the right type can be passed to any of them, and no helper checks or
 * converts the text.
 */
package llc.itdev.incy.dialogs

import androidx.compose.runtime.MutableState

// The config editor's field states: read and store helpers.
fun flag(state: MutableState<Boolean>) = state.value
fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun busyValue(state: MutableState<Boolean>) = state.value
fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Builds a new list on each call, in this fixed order.
 */
fun fingerprintOptions() = listOf("", "chrome", "firefox", "safari", "ios", "android", "edge", "random", "randomized")

/**
 * Text comes back exactly as stored, untrimmed, so parsing such as turning the port into a number
 * is left to the caller.
 */
fun jsonText(state: MutableState<String>) = state.value
fun nameText(state: MutableState<String>) = state.value
fun addressText(state: MutableState<String>) = state.value
fun portText(state: MutableState<String>) = state.value
fun uuidText(state: MutableState<String>) = state.value
fun networkText(state: MutableState<String>) = state.value
fun securityText(state: MutableState<String>) = state.value
fun sniText(state: MutableState<String>) = state.value
fun fingerprintText(state: MutableState<String>) = state.value
fun flowText(state: MutableState<String>) = state.value
fun publicKeyText(state: MutableState<String>) = state.value
fun shortIdText(state: MutableState<String>) = state.value
fun hostText(state: MutableState<String>) = state.value
fun pathText(state: MutableState<String>) = state.value
fun serviceNameText(state: MutableState<String>) = state.value

/**
 * Writers store the value unchanged, blanks and whitespace included.
 */
fun storeJson(state: MutableState<String>, value: String) { state.value = value }
fun storeName(state: MutableState<String>, value: String) { state.value = value }
fun storeAddress(state: MutableState<String>, value: String) { state.value = value }
fun storePort(state: MutableState<String>, value: String) { state.value = value }
fun storeUuid(state: MutableState<String>, value: String) { state.value = value }
fun storeFlow(state: MutableState<String>, value: String) { state.value = value }
fun storeNetwork(state: MutableState<String>, value: String) { state.value = value }
fun storeHost(state: MutableState<String>, value: String) { state.value = value }
fun storePath(state: MutableState<String>, value: String) { state.value = value }
fun storeServiceName(state: MutableState<String>, value: String) { state.value = value }
fun storeSecurity(state: MutableState<String>, value: String) { state.value = value }
fun storeFingerprint(state: MutableState<String>, value: String) { state.value = value }
fun storeSni(state: MutableState<String>, value: String) { state.value = value }
fun storePublicKey(state: MutableState<String>, value: String) { state.value = value }
fun storeShortId(state: MutableState<String>, value: String) { state.value = value }
