/*
 * LiveScreen collects the LiveViewModel's uiState once and hands the same snapshot to
 * ChannelBrowser and LivePlayerPane, which send user actions back through view-model method
 * references. Playback state comes separately from PlayerManager, so the mini player and the
 * quality chips follow what is actually playing, while the title and guide follow the focused
 * channel in uiState. A programme tapped in the guide is held in screen-level state and shown in
 * ProgramRecordingDialog until that dialog dismisses it. The account, appointments and recordings
 * used to label guide entries come from the application's container.
 */
package com.belbenix.multiplayer.ui.live

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.MultiPlayerApplication
import com.belbenix.multiplayer.core.live.LiveResolutionHelper
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.components.AppBackButton
import com.belbenix.multiplayer.ui.components.AppScreenBackground
import com.belbenix.multiplayer.ui.components.AppSearchField
import com.belbenix.multiplayer.ui.components.CatalogCategoryPanel
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.ProgramRecordingDialog
import com.belbenix.multiplayer.ui.components.StateContent
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.components.epgScheduleLabel
import com.belbenix.multiplayer.ui.components.rememberEpgRecordings
import com.belbenix.multiplayer.ui.player.PlayerVideoSurface
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.TextSecondary

/**
 * Live TV: categories (with the built-in all, recent and favorites), a channel search, the channel
 * list and a mini player with the quality choices and the guide of the focused channel. The first
 * tap on a channel plays it in the mini player; a second tap on the playing channel, or a tap on
 * the mini player, opens fullscreen. Wide layouts (landscape or TV) show the categories beside the
 * list; portrait opens them as a drawer from the header.
 */
@Composable
fun LiveScreen(
    viewModel: LiveViewModel,
    isTelevision: Boolean,
    isLandscape: Boolean,
    playerManager: PlayerManager,
    onFullscreen: () -> Unit,
    onBack: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    // A television always gets the side-by-side layout, even when it is not in landscape.
    val wide = isLandscape || isTelevision
    // Screens under 500.dp tall narrow the wide layout's category panel from 220.dp to 144.dp; for
    // example, a height of 480.dp gives 144.dp.
    val compact = LocalConfiguration.current.screenHeightDp < 500
    // Shared with ChannelBrowser, which attaches it to the first channel row only, so the initial
    // focus on TV lands there.
    val firstFocusRequester = remember { FocusRequester() }
    // Holds the programme chosen in the guide; a non-null value opens the recording dialog, and
    // the dialog's dismiss callback sets it back to null.
    var program by remember { mutableStateOf<EpgProgram?>(null) }

    // Keyed on viewModel, so the collection restarts only when the view model changes; each
    // openFullscreen emission calls onFullscreen.
    LaunchedEffect(viewModel) { viewModel.openFullscreen.collect { onFullscreen() } }
    // The handler is enabled only while the drawer is open, so back first closes the drawer and
    // otherwise passes to the next handler.
    BackHandler(enabled = uiState.showCategoriesDrawer) { viewModel.toggleCategoriesDrawer() }

    AppScreenBackground {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AppBackButton(onClick = onBack)
                Text("TV AO VIVO", style = MaterialTheme.typography.titleMedium, color = BrandWhite)
                Spacer(Modifier.weight(1f))
                // The Categorias button is shown only in the narrow layout, because the wide
                // layout always shows the category panel.
                if (!wide) {
                    TextButton(onClick = viewModel::toggleCategoriesDrawer, modifier = Modifier.appFocusTarget(true)) {
                        Text("Categorias")
                    }
                }
            }
            if (wide) {
                // The category panel has a fixed width, and the channel browser and player pane
                // share the rest equally through their equal weights.
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    CatalogCategoryPanel(
                        categoriesState = uiState.categoriesState,
                        selectedCategoryId = uiState.selectedCategoryId,
                        onCategorySelected = viewModel::selectCategory,
                        onRetry = viewModel::loadCategories,
                        modifier = Modifier.width(if (compact) 144.dp else 220.dp).fillMaxHeight(),
                    )
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                        ChannelBrowser(viewModel, uiState, isTelevision, firstFocusRequester)
                    }
                    Column(Modifier.weight(1f).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Without epgHeight, the guide takes the height left over in this column.
                        LivePlayerPane(viewModel, uiState, playerManager, onFullscreen) { program = it }
                    }
                }
            } else if (uiState.showCategoriesDrawer) {
                // In the narrow layout the open drawer replaces both the player and the list and
                // fills the remaining height.
                CatalogCategoryPanel(
                    categoriesState = uiState.categoriesState,
                    selectedCategoryId = uiState.selectedCategoryId,
                    onCategorySelected = viewModel::selectCategory,
                    onRetry = viewModel::loadCategories,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            } else {
                Column(Modifier.weight(1f).padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A fixed 140.dp guide height lets the channel list below it take the rest of
                    // the column through its weight.
                    LivePlayerPane(viewModel, uiState, playerManager, onFullscreen, epgHeight = 140) { program = it }
                    ChannelBrowser(viewModel, uiState, isTelevision, firstFocusRequester)
                }
            }
        }
    }

    // The dialog needs a focused channel; with none, a chosen programme stays set but no dialog is
    // drawn.
    val focusedChannel = uiState.focusedChannel
    program?.let { selected ->
        if (focusedChannel != null) ProgramRecordingDialog(selected, focusedChannel) { program = null }
    }
}

/** Search field and channel list; the list fills the height the column leaves. */
@Composable
private fun ColumnScope.ChannelBrowser(
    viewModel: LiveViewModel,
    uiState: LiveUiState,
    isTelevision: Boolean,
    firstFocusRequester: FocusRequester,
) {
    // The field shows uiState.searchQuery and sends each edit to onSearchQueryChanged, so the text
    // lives in the view model.
    AppSearchField(
        uiState.searchQuery,
        viewModel::onSearchQueryChanged,
        "Buscar canal",
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = TextSecondary) },
    )
    // The weight makes this block take the height left after the search field; the lambda receives
    // the loaded channel list.
    StateContent(
        state = uiState.channelsState,
        onRetry = viewModel::loadChannels,
        errorMessage = "Nenhum canal encontrado.",
        modifier = Modifier.weight(1f),
    ) { channels ->
        // On TV the first channel takes focus when a category's list arrives, not on every search key.
        LaunchedEffect(
            uiState.selectedCategoryId, channels.isEmpty(),
            block = RequestInitialFocus(isTelevision, channels, firstFocusRequester),
        )
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows are keyed by channel id, so they keep their identity when the list is filtered
            // or reordered; LazyColumn throws if two channels share an id.
            items(
                count = channels.size,
                key = ChannelListItemKey({ _, channel -> channel.id }, channels),
                contentType = ChannelListItemContentType(channels),
            ) { index ->
                val channel = channels[index]
                // A row is marked selected only when its channel is the one playing, not just when
                // it is focused.
                val playing = channel.id == uiState.selectionState.playingChannelId
                // The click and focus callbacks are remembered per viewModel and channel, so rows
                // reuse the same lambda objects across recompositions; only row 0 receives
                // firstFocusRequester.
                FocusableSurface(
                    onClick = remember(viewModel, channel) { ChannelClick(viewModel::onChannelClick, channel) },
                    modifier = Modifier.fillMaxWidth(),
                    selected = playing,
                    onFocused = remember(viewModel, channel) { ChannelFocus(viewModel::onChannelFocused, channel) },
                    focusRequester = if (index == 0) firstFocusRequester else null,
                ) {
                    ChannelItem(channel, viewModel::toggleFavorite, playing)
                }
            }
        }
    }
}

/**
 * Mini player, automatic quality and the playing channel's quality variants, then the guide of the
 * focused channel. A tap on a programme reports it through onProgram.
 */
@Composable
private fun ColumnScope.LivePlayerPane(
    viewModel: LiveViewModel,
    uiState: LiveUiState,
    playerManager: PlayerManager,
    onFullscreen: () -> Unit,
    epgHeight: Int? = null,
    onProgram: (EpgProgram) -> Unit,
) {
    // Collected from the player itself, so the pane reflects what is really playing, including any
    // variant the fallback switched to.
    val playback by playerManager.playbackState.collectAsState()
    // A blank content id means nothing live is loaded, which turns off the fullscreen tap and
    // shows the prompt.
    val playingLive = playback.contentType == ContentType.LIVE && playback.contentId.isNotBlank()
    // A tap opens fullscreen only while live content plays; otherwise it does nothing.
    FocusableSurface(
        onClick = { if (playingLive) onFullscreen() },
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
        contentPadding = 0.dp,
    ) {
        PlayerVideoSurface(playerManager, playback.aspectMode, Modifier.fillMaxSize())
        // This overlay column is drawn on top of the video surface.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // The first matching case wins, so an error hides the spinner and the spinner hides
            // the prompt; live playback with none of these draws no overlay.
            when {
                playback.errorMessage != null -> Text(playback.errorMessage.orEmpty(), color = BrandWhite)
                playback.isBuffering || playback.isRecovering -> CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                !playingLive -> Text("Selecione um canal", color = TextSecondary)
            }
        }
    }

    // Options of the variant actually playing, so a quality the fallback switched to shows as chosen.
    val playingVariant = uiState.channelVariants.firstOrNull { it.id == playback.contentId }
    // When no variant matches the playing id, options is empty and only the automatic-quality chip
    // is shown.
    val options = playingVariant?.let { LiveResolutionHelper.menuOptions(it, uiState.channelVariants) }.orEmpty()
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            FilterChip(
                selected = uiState.automaticQuality,
                onClick = viewModel::toggleAutomaticQuality,
                label = { Text("Qualidade automática") },
                modifier = Modifier.appFocusTarget(true),
            )
        }
        // A single option offers no choice, so variant chips appear only when there are two or
        // more options; with exactly one, none are drawn.
        if (options.size > 1) {
            // Keyed by channel id; the chip whose channel matches playback.contentId shows as
            // selected, and a click passes that variant to selectChannelInFullscreen.
            items(options, key = { it.channel.id }) { option ->
                FilterChip(
                    selected = option.channel.id == playback.contentId,
                    onClick = { viewModel.selectChannelInFullscreen(option.channel) },
                    label = { Text(option.label) },
                    modifier = Modifier.appFocusTarget(true),
                )
            }
        }
    }

    // The name and guide follow the focused channel, which may differ from the one playing.
    val focused: LiveChannel? = uiState.focusedChannel
    if (focused != null) {
        Text(focused.name, color = BrandWhite, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // The application object must be MultiPlayerApplication, or the cast throws
    // ClassCastException.
    val container = (LocalContext.current.applicationContext as MultiPlayerApplication).container
    // The username is null until the account flow first emits, so the first guide labels are built
    // without it.
    val account by container.authRepository.observeAccountInfo().collectAsState(null)
    val appointments by container.watchAppointments.items.collectAsState()
    val recordings = rememberEpgRecordings()
    // A fixed epgHeight sets the guide to that many dp; without one, the guide takes the remaining
    // weight of the column.
    StateContent(
        state = uiState.epgState,
        errorMessage = "Sem programação disponível.",
        modifier = if (epgHeight != null) Modifier.height(epgHeight.dp) else Modifier.weight(1f),
    ) { programs ->
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Programmes carry no key, so the list tracks them by position.
            items(programs) { item ->
                FocusableSurface(onClick = { onProgram(item) }, modifier = Modifier.fillMaxWidth(), selected = item.isNow) {
                    Column {
                        Text("${item.startTimeLabel} - ${item.endTimeLabel}", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                        Text(item.title, color = BrandWhite, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        val label = epgScheduleLabel(item, focused, account?.username, appointments, recordings)
                        // The label is built from the programme, the focused channel, the
                        // username, the appointments and the recordings; a blank label draws no
                        // extra line.
                        if (label.isNotBlank()) {
                            Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
