/*
 * Lets the user enter proxy configuration text and hands it to the view model for import, with the
 * view model owning all state. The screen collects the view model's raw text, detected config
 * type, importing flag and import result as Compose state, and it re-renders whenever any of them
 * changes. Every input route feeds the same `viewModel.setText` call: typing, clipboard paste, QR
 * image decoding, file import and clearing. Import starts from the Enter key or the Import button
 * and goes through `viewModel.importConfig`. A successful result shows a banner, then resets the
 * input and calls `onBack` after one second.
 */
package llc.itdev.incy.presentation.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer

import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

import javax.imageio.ImageIO

import kotlinx.coroutines.delay

import llc.itdev.incy.locale.LocalStrings
import llc.itdev.incy.presentation.theme.LocalColors
import llc.itdev.incy.presentation.viewmodel.AddContentViewModel
import llc.itdev.incy.presentation.viewmodel.ConfigType

@Composable
fun AddContentScreen(viewModel: AddContentViewModel, onBack: () -> Unit) {
    val colors = LocalColors.current
    val strings = LocalStrings.current

    // Delegated `by` properties cannot be smart-cast, which is why later code re-reads
    // `importResult` with `!!` after its null check.
    val rawText by viewModel.rawText.collectAsState()
    val detectedType by viewModel.detectedConfigType.collectAsState()
    val isImporting by viewModel.isImporting.collectAsState()
    val importResult by viewModel.importResult.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = strings.addConfiguration,
            color = colors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = strings.pasteVlessOrImportFile,
            color = colors.textSecondary,
            fontSize = 13.sp,
        )

        // Guards both the Import button and the Enter shortcut: text must be non-blank, its type
        // recognised, and no import already running.
        val canConfirm = rawText.isNotBlank() && detectedType != ConfigType.UNKNOWN && !isImporting

        // Multiple configs switch the field to a 150 dp multi-line box, so that plain Enter can
        // insert newlines between entries.
        val isMultipleConfigs = detectedType == ConfigType.MULTIPLE_CONFIGS

        OutlinedTextField(
            value = rawText,
            onValueChange = { viewModel.setText(it) },
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isMultipleConfigs) 150.dp else 56.dp)
                .onKeyEvent {
                    // Enter submits; a multi-line field needs Ctrl/Meta held
                    if (it.type == KeyEventType.KeyDown && it.key == Key.Enter &&
                        (!isMultipleConfigs || it.isCtrlPressed || it.isMetaPressed)
                    ) {
                        // The key event is consumed even when `canConfirm` is false, so Enter
                        // never reaches the field's own handling, including Ctrl/Meta+Enter in
                        // multi-line mode; plain Enter in multi-line mode returns false and still
                        // inserts a newline.
                        if (canConfirm) viewModel.importConfig()
                        true
                    } else false
                },
            placeholder = { Text(strings.pasteYourVlessUrlOr, color = colors.textMuted) },
            textStyle = TextStyle(fontSize = 13.sp, color = colors.textPrimary),
            singleLine = !isMultipleConfigs,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = colors.accent,
                unfocusedBorderColor = colors.dimBorder,
                cursorColor = colors.accent,
                focusedContainerColor = colors.surface,
                unfocusedContainerColor = colors.surface,
            ),
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = {
                    try {
                        // Reads the system clipboard as plain text; non-text content or an
                        // unavailable clipboard throws, and the catch below swallows it so the
                        // current text stays unchanged.
                        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
                        val data = clipboard.getData(DataFlavor.stringFlavor) as? String
                        // A null from the safe cast leaves the field untouched rather than
                        // clearing it.
                        if (data != null) viewModel.setText(data)
                    } catch (_: Exception) { }
                },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.accent),
                border = ButtonDefaults.outlinedButtonBorder(true).copy(brush = SolidColor(colors.accent.copy(alpha = 0.5f))),
            ) {
                Icon(Icons.Default.ContentPaste, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text(strings.paste)
            }
            OutlinedButton(
                onClick = {
                    val dialog = FileDialog(null as Frame?, strings.selectQrCodeImage, FileDialog.LOAD)
                    dialog.setFilenameFilter { _, name ->
                        val lower = name.lowercase()
                        // The filter limits the dialog to common image extensions; the match is on
                        // the lowercased name, so `PHOTO.PNG` is accepted.
                        lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") ||
                            lower.endsWith(".bmp") || lower.endsWith(".gif") || lower.endsWith(".webp")
                    }
                    dialog.isVisible = true
                    val file = dialog.files.firstOrNull() ?: return@OutlinedButton
                    try {
                        // The FileDialog above is modal, so this runs only after it closes, and a
                        // cancelled dialog has already returned through the empty `files` check.
                        // `ImageIO.read` returns null when no installed reader handles the file's
                        // format, and then nothing is set.
                        val image = ImageIO.read(file)
                        if (image != null) {
                            val source = BufferedImageLuminanceSource(image)
                            val binarizer = HybridBinarizer(source)
                            // `MultiFormatReader` tries every barcode format it supports, not just
                            // QR, and `HybridBinarizer` converts the image's luminance to black
                            // and white first. The decoded text replaces the whole field.
                            val result = MultiFormatReader().decode(BinaryBitmap(binarizer)).text
                            // Decoded text goes through the same `setText` path as typed input. A
                            // NotFoundException, meaning no readable code, and any other failure
                            // are silently ignored.
                            viewModel.setText(result)
                        }
                    } catch (_: NotFoundException) { /* no QR code found in the image */ }
                      catch (_: Exception) { }
                },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.accent),
                border = ButtonDefaults.outlinedButtonBorder(true).copy(brush = SolidColor(colors.accent.copy(alpha = 0.5f))),
            ) {
                Icon(Icons.Default.QrCodeScanner, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text(strings.scanQr)
            }
            OutlinedButton(
                onClick = {
                    val dialog = FileDialog(null as Frame?, strings.importFile, FileDialog.LOAD)
                    dialog.setFilenameFilter { _, name ->
                        val lower = name.lowercase()
                        // Accepts config-like extensions and also any name without a dot, so
                        // extensionless files such as `config` can be picked.
                        lower.endsWith(".conf") || lower.endsWith(".json") || lower.endsWith(".log") || lower.endsWith(".txt") ||
                            !lower.contains(".")
                    }
                    dialog.isVisible = true
                    val file = dialog.files.firstOrNull() ?: return@OutlinedButton
                    val content = try {
                        // Reads the whole file as UTF-8; any read error becomes null so the field
                        // is left untouched.
                        file.readText(Charsets.UTF_8)
                    } catch (_: Exception) {
                        // A null or blank result is discarded below, and non-blank content is
                        // trimmed before it replaces the field.
                        null
                    }
                    if (!content.isNullOrBlank()) viewModel.setText(content.trim())
                },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.statusActive),
                border = ButtonDefaults.outlinedButtonBorder(true).copy(brush = SolidColor(colors.statusActive.copy(alpha = 0.5f))),
            ) {
                Icon(Icons.Default.FolderOpen, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text(strings.importFile)
            }

            // The Clear button appears only while there is text, and setting empty text resets the
            // field through the normal input path.
            if (rawText.isNotEmpty()) {
                OutlinedButton(
                    onClick = { viewModel.setText("") },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.textSecondary),
                    border = ButtonDefaults.outlinedButtonBorder(true).copy(brush = SolidColor(colors.dimBorder)),
                ) {
                    Icon(Icons.Default.Clear, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(strings.clear)
                }
            }
        }

        // The badge needs both a recognised type and non-empty text, so clearing the field hides
        // it even before the type is re-detected.
        if (detectedType != ConfigType.UNKNOWN && rawText.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .background(colors.accent.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Info, null, modifier = Modifier.size(14.dp), tint = colors.accent)
                // The localized template carries a `%s` placeholder that is replaced with the
                // type's label. For example, a template `Type: %s` with label `VLESS` shows `Type:
                // VLESS`.
                Text(strings.detectedType.replace("%s", detectedType.label), color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }

        // Keyed on the result, so the effect restarts each time the result changes. A change
        // within the one-second delay cancels the pending reset and navigation.
        LaunchedEffect(importResult) {
            if (importResult?.isSuccess == true) {
                delay(1000)
                // The input is reset before `onBack`, so the screen is empty the next time it
                // opens.
                viewModel.resetInput()
                onBack()
            }
        }

        if (importResult != null) {
            val isError = importResult!!.isFailure
            // A success shows the Result's value as the message. A failure shows the exception's
            // message, or the literal `Error` when that message is null.
            val msg = importResult!!.getOrNull() ?: importResult!!.exceptionOrNull()?.message ?: "Error"
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (isError) colors.statusInactive.copy(alpha = 0.1f) else colors.statusActive.copy(alpha = 0.1f),
                        RoundedCornerShape(10.dp),
                    )
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (isError) Icons.Default.Error else Icons.Default.CheckCircle,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = if (isError) colors.statusInactive else colors.statusActive,
                )
                Text(
                    text = msg,
                    color = if (isError) colors.statusInactive else colors.statusActive,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                // Dismissing calls `resetInput`, the same call used after a successful import,
                // rather than clearing only the banner.
                Icon(
                    Icons.Default.Close,
                    "Dismiss",
                    modifier = Modifier
                        .size(16.dp)
                        .clickable { viewModel.resetInput() },
                    tint = (if (isError) colors.statusInactive else colors.statusActive).copy(alpha = 0.5f),
                )
            }
        }

        // The weighted spacer takes all leftover height, pinning the Cancel and Import row to the
        // bottom of the column.
        Spacer(Modifier.weight(1f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel only navigates back and does not reset the view model, so typed text remains
            // if the screen is shown again with the same view model.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.textSecondary),
                border = ButtonDefaults.outlinedButtonBorder(true).copy(brush = SolidColor(colors.dimBorder)),
            ) {
                Text(strings.cancel)
            }
            // The button is disabled whenever `canConfirm` is false, which also blocks a second
            // import while one is running.
            Button(
                onClick = { viewModel.importConfig() },
                modifier = Modifier.weight(1f),
                enabled = canConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = Color.White),
            ) {
                // While importing, the label is swapped for a small spinner.
                if (isImporting) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text(strings.import_)
                }
            }
        }
    }
}
