package llc.itdev.incy.presentation.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.locale.AppStrings
import llc.itdev.incy.locale.LocalStrings
import llc.itdev.incy.presentation.theme.LocalColors
import llc.itdev.incy.presentation.viewmodel.ConfigRepository
import llc.itdev.incy.presentation.viewmodel.ServersViewModel
import llc.itdev.incy.presentation.viewmodel.SettingsViewModel

fun AppStrings.stateText(state: ConnectionState) = when (state) {
    ConnectionState.DISCONNECTED -> disconnected
    ConnectionState.CONNECTING -> connecting
    ConnectionState.CONNECTED -> connected
    ConnectionState.DISCONNECTING -> disconnecting
    ConnectionState.RECONNECTING -> reconnecting
    ConnectionState.ERROR -> connectionError
}

/** Bytes per second as B/s, KB/s or MB/s. */
fun formatSpeed(bytesPerSecond: Long): String = when {
    bytesPerSecond >= 1_048_576 -> "%.1f MB/s".format(bytesPerSecond / 1_048_576.0)
    bytesPerSecond >= 1024 -> "%.1f KB/s".format(bytesPerSecond / 1024.0)
    else -> "$bytesPerSecond B/s"
}

@Composable
fun HomePage(
    configRepository: ConfigRepository,
    controller: SettingsViewModel,
    connectionManager: ServersViewModel,
    onViewServers: () -> Unit,
    onAddServer: () -> Unit,
    onPasteFromClipboard: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val colors = LocalColors.current
    val strings = LocalStrings.current
    val selected by configRepository.config.collectAsState()
    val state by connectionManager.connectionState.collectAsState()
    val error by connectionManager.error.collectAsState()
    val traffic by connectionManager.traffic.collectAsState()
    val serverName by controller.serverName.collectAsState()
    val stateColor = when (state) {
        ConnectionState.CONNECTED -> colors.statusActive
        ConnectionState.ERROR -> colors.statusInactive
        ConnectionState.DISCONNECTED -> colors.textMuted
        else -> Color(0xFFE0A82E)
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(strings.home, color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth())
        // The big button connects the selected server, or disconnects.
        Box(
            modifier = Modifier.size(150.dp).clip(CircleShape).background(stateColor.copy(alpha = 0.18f))
                .clickable(enabled = selected != null) { connectionManager.toggle() },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (state == ConnectionState.CONNECTED) strings.disconnect else strings.connect,
                color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                modifier = Modifier.padding(10.dp),
            )
        }
        Text(strings.stateText(state), color = stateColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        if (state == ConnectionState.ERROR && error != null) {
            Text(error!!, color = colors.statusInactive, fontSize = 12.sp)
        }
        if (state == ConnectionState.CONNECTED) {
            Text("↑ ${formatSpeed(traffic.uplinkSpeed)}   ↓ ${formatSpeed(traffic.downlinkSpeed)}",
                color = colors.textSecondary, fontSize = 13.sp)
        }
        Column(
            modifier = Modifier.fillMaxWidth().background(colors.surface, RoundedCornerShape(12.dp))
                .clickable(onClick = onViewServers).padding(16.dp),
        ) {
            Text(strings.selectedServer, color = colors.textMuted, fontSize = 11.sp)
            Text(serverName.ifEmpty { strings.noServerSelected }, color = colors.text, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold)
            selected?.let { Text("${it.address}:${it.port}", color = colors.textMuted, fontSize = 12.sp) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = onAddServer) { Text(strings.addServer) }
            OutlinedButton(onClick = onPasteFromClipboard) { Text(strings.pasteFromClipboard) }
            OutlinedButton(onClick = onViewServers) { Text(strings.servers) }
            OutlinedButton(onClick = onOpenSettings) { Text(strings.settings) }
        }
    }
}
