/*
 * Builds the main window: a fixed sidebar next to a content area that crossfades between screens,
 * with an update prompt and a status bar layered on top. MainWindow holds two pieces of state, the
 * selected Page and an addScreenOpen flag. The sidebar and page callbacks write that state, and a
 * Crossfade key built from both picks the screen to show. View models and the preferences store
 * are passed straight through to the page composables. On first composition it starts an update
 * check, and the prompt appears while the update flow holds a value.
 */
package llc.itdev.incy.presentation.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import kotlinx.coroutines.launch
import llc.itdev.incy.locale.LocalStrings
import llc.itdev.incy.presentation.theme.AppTheme
import llc.itdev.incy.presentation.theme.LocalColors
import llc.itdev.incy.dialogs.UpdatePrompt
import llc.itdev.incy.dialogs.EventDispatcher
import llc.itdev.incy.dialogs.StatusBar
import llc.itdev.incy.presentation.ui.screens.AddContentScreen
import llc.itdev.incy.presentation.ui.screens.HomePage
import llc.itdev.incy.presentation.ui.screens.ServersPage
import llc.itdev.incy.presentation.ui.screens.SettingsPage
import llc.itdev.incy.presentation.viewmodel.AddContentViewModel
import llc.itdev.incy.presentation.viewmodel.AppModel
import llc.itdev.incy.presentation.viewmodel.ConfigRepository
import llc.itdev.incy.presentation.viewmodel.ServersViewModel
import llc.itdev.incy.presentation.viewmodel.SettingsViewModel
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.service.UpdateChecker

/**
 * The Crossfade key is either "add" or currentPage.name, and the when matches those strings by
 * hand, so renaming a Page entry makes its branch match nothing and the content area goes blank.
 * Both ServersViewModel parameters are forwarded: connectionManager goes to the home and servers
 * pages, and connectionController goes only to settings.
 */
@Composable
fun MainWindow(
    configRepository: ConfigRepository,
    connectionManager: ServersViewModel,
    controller: SettingsViewModel,
    appModel: AppModel,
    addContentViewModel: AddContentViewModel,
    connectionController: ServersViewModel,
    settingsStore: PreferencesManager,
) {
    val colors = LocalColors.current
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    // remember keeps the selection across recompositions; it starts on HOME each time MainWindow
    // enters composition.
    var currentPage by remember { mutableStateOf(Page.HOME) }
    // While true this overrides currentPage without changing it, so closing the add screen from
    // the sidebar returns to whatever page was picked.
    var addScreenOpen by remember { mutableStateOf(false) }

    // A null value means no update is pending and keeps the prompt hidden; each emission
    // recomposes this window.
    val updateInfo by UpdateChecker.updateInfoFlow.collectAsState()

    // The Unit key runs the check once when MainWindow enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { UpdateChecker.instance.checkForUpdates() }

    // Children of this Box stack in order, so the prompt and status bar declared after the Row
    // draw over the pages.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.background),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Picking any sidebar entry clears addScreenOpen first, so the sidebar always leaves the
            // add screen, even when the same page is picked again.
            Sidebar(
                currentPage = currentPage,
                onPageSelected = { addScreenOpen = false; currentPage = it },
            )
            // A 1dp vertical divider between the sidebar and the content area.
            Box(modifier = Modifier
                .fillMaxHeight()
                .width(1.dp)
                .background(colors.border)
            )
            // "add" shows the add-content screen in place of the selected page
            Crossfade(
                targetState = if (addScreenOpen) "add" else currentPage.name,
                modifier = Modifier.fillMaxSize(),
                animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
            ) { page ->
                when (page) {
                    "HOME" -> HomePage(
                        configRepository = configRepository,
                        controller = controller,
                        connectionManager = connectionManager,
                        onViewServers = { currentPage = Page.SERVERS },
                        onAddServer = { addScreenOpen = true },
                        onPasteFromClipboard = {
                            try {
                                // Reading happens only when the paste action fires, inside the
                                // try, so a clipboard without text or one that can't be opened
                                // lands in the catch below.
                                val clipboard = Toolkit.getDefaultToolkit().systemClipboard
                                // as? turns any non-String payload into null, which the blank
                                // check then reports as an empty clipboard.
                                val data = clipboard.getData(DataFlavor.stringFlavor) as? String
                                // Null or whitespace-only text shows clipboardEmpty and submits
                                // nothing.
                                if (!data.isNullOrBlank()) {
                                    // Submission runs in the remembered scope, so it is cancelled
                                    // if MainWindow leaves composition. Exceptions thrown inside
                                    // this coroutine occur after the try has returned and are not
                                    // caught by it.
                                    scope.launch {
                                        val id = addContentViewModel.submitText(data)
                                        // A non-null id counts as success and is shown as an info
                                        // message; null is reported as submitFailed.
                                        if (id != null) EventDispatcher.showInfo(id)
                                        else EventDispatcher.showError(strings.submitFailed)
                                    }
                                } else EventDispatcher.showError(strings.clipboardEmpty)
                            } catch (e: Exception) {
                                // Every exception from the clipboard read maps to one generic
                                // message, and the exception itself is dropped.
                                EventDispatcher.showError(strings.clipboardError)
                            }
                        },
                        onOpenSettings = { currentPage = Page.SETTINGS },
                    )
                    "SERVERS" -> ServersPage(
                        connectionManager = connectionManager,
                        configRepository = configRepository,
                        controller = controller,
                        onAddServer = { addScreenOpen = true },
                    )
                    "SETTINGS" -> SettingsPage(
                        controller = controller,
                        appModel = appModel,
                        connectionController = connectionController,
                        settingsStore = settingsStore,
                    )
                    "add" -> AddContentScreen(
                        viewModel = addContentViewModel,
                        onBack = { addScreenOpen = false; currentPage = Page.SERVERS },
                    )
                }
            }
        }
        // onDismiss calls consumePendingUpdate rather than a local flag, so the prompt's
        // visibility follows the shared flow.
        updateInfo?.let { info ->
            UpdatePrompt(
                version = info.version,
                onDownload = { UpdateChecker.openDownloadPage() },
                onDismiss = { UpdateChecker.consumePendingUpdate() },
            )
        }
        // Declared last, so it draws above the pages and the update prompt.
        StatusBar()
    }
}

/**
 * A 200dp column with the brand and nav items grouped at the top. SpaceBetween pushes the footer
 * text to the bottom edge.
 */
@Composable
private fun Sidebar(
    currentPage: Page,
    onPageSelected: (Page) -> Unit,
) {
    val colors = LocalColors.current
    val strings = LocalStrings.current

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(200.dp)
            .background(AppTheme.sidebarColor())
            .drawBehind {
                // Draws a right-edge border the full height of the column; strokeWidth is in
                // pixels, not dp, so its thickness varies with screen density.
                drawLine(
                    colors.border,
                    start = Offset(size.width, 0f),
                    end = Offset(size.width, size.height),
                    strokeWidth = 1f,
                )
            }
            .padding(horizontal = 10.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // Groups the brand row and nav items so SpaceBetween treats them as one block with 4dp
        // gaps inside.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 34dp rounded badge; clip comes before background so the fill takes the rounded
                // shape.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.badge),
                    contentAlignment = Alignment.Center,
                ) {
                    // The badge text colour is fixed and does not follow the theme.
                    Text("IN", color = Color(0xFF0A0A0A), fontSize = 14.sp, fontWeight = FontWeight.Black)
                }
                Text(
                    text = strings.appName,
                    color = colors.text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Sidebar order follows Page.entries declaration order. The when is exhaustive, so
            // adding a Page entry needs a label here before it compiles.
            Page.entries.forEach { page ->
                val name = when (page) {
                    Page.HOME -> strings.home
                    Page.SERVERS -> strings.servers
                    Page.SETTINGS -> strings.settings
                }
                // selected compares enum entries, so exactly one item is highlighted whenever
                // currentPage is one of the entries.
                SidebarItem(
                    label = name,
                    icon = page.icon(),
                    selected = currentPage == page,
                    onClick = { onPageSelected(page) },
                )
            }
        }

        // Sits at the bottom because of the outer column's SpaceBetween arrangement.
        Text(
            text = strings.footer,
            modifier = Modifier.padding(horizontal = 12.dp),
            color = colors.textFaint,
            fontSize = 11.sp,
        )
    }
}

/**
 * One nav row whose background reflects the selected state first and the hover state second. The
 * icon and label share a tint, and label weight marks the selected item.
 */
@Composable
private fun SidebarItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalColors.current
    // The remembered source is shared by hoverable and collectIsHoveredAsState, so hover events
    // feed the isHovered flag across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()

    // Modifier order matters: clip precedes background and clickable so the fill and ripple stay
    // rounded, and padding comes last so the whole padded row responds to clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(
                when {
                    // Selection is checked first, so hovering the current page's item leaves its
                    // highlight unchanged.
                    selected -> colors.primary.copy(alpha = 0.12f)
                    isHovered -> Color.White.copy(alpha = 0.04f)
                    else -> Color.Transparent
                }
            )
            .hoverable(interactionSource = interactionSource)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The label doubles as the content description, and the tint switches to primary only when
        // selected.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = if (selected) colors.primary else colors.textMuted,
        )
        // SemiBold weight plus primary colour distinguish the selected label from the others.
        Text(
            text = label,
            color = if (selected) colors.primary else colors.textMuted,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
