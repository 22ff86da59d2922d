/*
 * Holds the fullscreen player, its live channel side panel, the video surface and a time
 * formatter. FullscreenPlayerScreen collects PlayerManager's playback and parental flows and keeps
 * the control visibility, drag position and panel state in local Compose state. The video comes
 * from PlayerVideoSurface, which attaches a TextureView to whatever player instance PlayerManager
 * currently exposes. Controls call back into PlayerManager, and the side panel reads and drives
 * the LiveViewModel passed in by the caller.
 */
package com.belbenix.multiplayer.ui.player

import android.os.SystemClock
import android.view.TextureView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.AspectMode
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.components.AppBackButton
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.live.LiveViewModel
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.TextSecondary
import kotlinx.coroutines.delay
import kotlin.math.max

/**
 * Fullscreen playback of whatever PlayerManager is playing. A tap or any key shows the controls,
 * which hide again after `playerManager.controlsTimeoutSec` seconds without input while playing.
 * VOD gets a seek bar and ±10 s buttons; live content gets the channel side panel when the Live
 * screen's view model is passed. A PIN-gated request only shows a notice here: the PIN itself is
 * asked by the panel shell's parental dialog, which calls `allowParentalRequest()`. Leaving the
 * screen releases the player when `shouldReleasePlayer` is true at that moment.
 */
@Composable
fun FullscreenPlayerScreen(
    playerManager: PlayerManager,
    onBack: () -> Unit,
    shouldReleasePlayer: Boolean,
    liveViewModel: LiveViewModel?,
) {
    // Each new playback state recomposes the screen, and isLive is recomputed from its content
    // type every time.
    val state by playerManager.playbackState.collectAsState()
    val parentalPrompt by playerManager.parentalPrompt.collectAsState()
    val context = LocalContext.current
    val isLive = state.contentType == ContentType.LIVE
    // lastInteraction is only a changing key: writing a new uptime value restarts the hide timer
    // below.
    var controlsVisible by remember { mutableStateOf(true) }
    var lastInteraction by remember { mutableLongStateOf(SystemClock.uptimeMillis()) }
    var showChannels by remember { mutableStateOf(false) }
    // The value is null when no drag is in progress. While non-null, it overrides the player's
    // position for both the slider and the time label.
    var seekPosition by remember { mutableStateOf<Float?>(null) }
    val playFocus = remember { FocusRequester() }
    val rootFocus = remember { FocusRequester() }
    // Read when the screen leaves, so the value of that moment decides, not the first one.
    val releaseOnExit by rememberUpdatedState(shouldReleasePlayer)

    DisposableEffect(playerManager) {
        // This runs when playerManager changes or the screen leaves composition, and checks the
        // flag as it stands then.
        onDispose { if (releaseOnExit) playerManager.release() }
    }
    // Quality switches made by the live fallback are announced as a short toast.
    LaunchedEffect(playerManager) {
        // Collection lasts while the screen is composed and is cancelled with it.
        playerManager.qualityChanges.collect { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }
    // Restarted by every interaction; paused playback and the open channel panel keep the controls.
    LaunchedEffect(controlsVisible, lastInteraction, state.isPlaying, showChannels) {
        // For example, with controlsTimeoutSec 5, the delay is 5000 ms. Any key or drag writes
        // lastInteraction, which cancels this effect and starts the countdown again from that
        // input.
        if (controlsVisible && state.isPlaying && !showChannels) {
            delay(playerManager.controlsTimeoutSec * 1_000L)
            controlsVisible = false
        }
    }
    // Hidden controls leave focus on the screen itself, so the next key still reaches it.
    LaunchedEffect(controlsVisible) {
        // requestFocus throws when its requester is not attached to a composed node, such as right
        // after the controls toggle. runCatching drops that case.
        runCatching { if (controlsVisible) playFocus.requestFocus() else rootFocus.requestFocus() }
    }
    // Back handlers composed later take precedence when enabled. With the side panel on its
    // channel list, its own handler runs first. The next back then closes the panel here, and with
    // the panel closed this handler is off.
    BackHandler(enabled = showChannels) { showChannels = false }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Every key down counts as interaction, whether or not it is consumed below.
                lastInteraction = SystemClock.uptimeMillis()
                // The first key only brings the controls back instead of acting on a hidden one;
                // back is left alone so it still leaves the screen.
                if (controlsVisible || event.key == Key.Back) false else {
                    controlsVisible = true
                    true
                }
            }
            .focusRequester(rootFocus)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                controlsVisible = !controlsVisible
                lastInteraction = SystemClock.uptimeMillis()
            },
    ) {
        // The video is composed first so every overlay below is drawn above it.
        PlayerVideoSurface(playerManager, state.aspectMode, Modifier.fillMaxSize())

        Column(
            modifier = Modifier.align(Alignment.Center).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Branch order decides which notice wins when several hold: parental prompt, then
            // error, then recovering, then buffering. Recovering and buffering both true shows
            // only the recovering notice.
            when {
                parentalPrompt -> Text("Conteúdo protegido. Informe o PIN para assistir.", color = BrandWhite)
                state.errorMessage != null -> {
                    Text(state.errorMessage.orEmpty(), color = BrandWhite)
                    Button(onClick = playerManager::retryPlayback, modifier = Modifier.appFocusTarget(true)) {
                        Text("Tentar novamente")
                    }
                }
                state.isRecovering -> {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    Text("Reconectando…", color = BrandWhite)
                }
                state.isBuffering -> {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    // The counter text appears only once bufferingSeconds is above zero, so
                    // buffering starts with the spinner alone.
                    if (state.bufferingSeconds > 0) Text("Carregando… ${state.bufferingSeconds} s", color = BrandWhite)
                }
            }
        }

        if (controlsVisible) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.75f), Color.Transparent)))
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AppBackButton(onClick = onBack)
                Text(
                    text = state.title,
                    modifier = Modifier.weight(1f),
                    color = BrandWhite,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The channels button needs both live content and a non-null view model. Without
                // the view model the panel cannot open at all.
                if (isLive && liveViewModel != null) {
                    TextButton(onClick = { showChannels = !showChannels }, modifier = Modifier.appFocusTarget(true)) {
                        Text("Canais")
                    }
                }
            }

            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f))))
                    .padding(16.dp),
            ) {
                // The seek bar appears only for on-demand content with a known positive duration.
                // A duration of 0 hides it even outside live playback.
                if (!isLive && state.durationMs > 0) {
                    // The thumb follows the drag locally and seeks once, when the drag ends.
                    Slider(
                        value = (seekPosition ?: state.positionMs.toFloat()).coerceIn(0f, state.durationMs.toFloat()),
                        onValueChange = { seekPosition = it; lastInteraction = SystemClock.uptimeMillis() },
                        onValueChangeFinished = {
                            seekPosition?.let { playerManager.seekTo(it.toLong()) }
                            seekPosition = null
                        },
                        valueRange = 0f..state.durationMs.toFloat(),
                    )
                    Row(Modifier.fillMaxWidth()) {
                        // The label follows the drag position while dragging, then the player's
                        // position.
                        Text(formatPlaybackTime(seekPosition?.toLong() ?: state.positionMs), color = TextSecondary)
                        Spacer(Modifier.weight(1f))
                        Text(formatPlaybackTime(state.durationMs), color = TextSecondary)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The ±10 s buttons are composed only outside live content, so live playback
                    // shows just play/pause and aspect.
                    if (!isLive) {
                        IconButton(onClick = playerManager::seekBackward, modifier = Modifier.appFocusTarget(true)) {
                            Icon(Icons.Default.Replay10, contentDescription = "Voltar 10 segundos", tint = BrandWhite)
                        }
                    }
                    // This button carries playFocus, so it takes focus each time the controls
                    // appear.
                    IconButton(onClick = playerManager::togglePlayPause, modifier = Modifier.appFocusTarget(true, playFocus)) {
                        Icon(
                            imageVector = if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = if (state.isPlaying) "Pausar" else "Reproduzir",
                            tint = BrandWhite,
                        )
                    }
                    if (!isLive) {
                        IconButton(onClick = playerManager::seekForward, modifier = Modifier.appFocusTarget(true)) {
                            Icon(Icons.Default.Forward10, contentDescription = "Avançar 10 segundos", tint = BrandWhite)
                        }
                    }
                    // Each press switches to the mode returned by next(), and the label shows the
                    // mode now in effect.
                    TextButton(
                        onClick = { playerManager.setAspectMode(state.aspectMode.next()) },
                        modifier = Modifier.appFocusTarget(true),
                    ) {
                        Text("Proporção: ${state.aspectMode.label}")
                    }
                }
            }
        }

        // Drawn last, the 300 dp panel sits over the left part of the video and controls.
        if (showChannels && liveViewModel != null) {
            LiveChannelSidePanel(
                viewModel = liveViewModel,
                modifier = Modifier.align(Alignment.CenterStart).fillMaxHeight().width(300.dp),
            )
        }
    }
}

/**
 * Side panel of the fullscreen live player. It lists either the categories or the channels of the
 * selected category: picking a category switches to its channels, and picking a channel plays it
 * through `selectChannelInFullscreen`. Back from the channels returns to the categories.
 */
@Composable
private fun LiveChannelSidePanel(viewModel: LiveViewModel, modifier: Modifier = Modifier) {
    val uiState by viewModel.uiState.collectAsState()
    // This is not keyed, but the panel leaves composition when closed, so each opening starts
    // again on the channel list.
    val showingChannels = remember { mutableStateOf(true) }
    val listFocus = remember { FocusRequester() }
    // Only Success states give rows; loading or error states give empty lists. Elements are typed
    // Any? and cast where used.
    val categories: List<Any?> = (uiState.categoriesState as? UiState.Success)?.data.orEmpty()
    val channels: List<Any?> = (uiState.channelsState as? UiState.Success)?.data.orEmpty()
    // The value is empty when there are no categories or the first element is not a Category.
    val firstListId = (categories.firstOrNull() as? Category)?.id.orEmpty()

    BackHandler(enabled = showingChannels.value) { showingChannels.value = false }
    // The first row takes focus whenever the panel switches lists or the list arrives.
    LaunchedEffect(showingChannels.value, channels.isEmpty(), categories.isEmpty()) {
        runCatching { listFocus.requestFocus() }
    }

    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.85f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // On the channel list, the header is a button back to categories; on the category list, it
        // is a plain title.
        if (showingChannels.value) {
            TextButton(onClick = { showingChannels.value = false }, modifier = Modifier.appFocusTarget(true)) {
                Text("‹ Categorias")
            }
        } else {
            Text("Categorias", color = BrandWhite, style = MaterialTheme.typography.titleMedium)
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (showingChannels.value) {
                // The key lambda casts each element to LiveChannel, so every element of the
                // channel list must be one.
                items(
                    count = channels.size,
                    key = SidePanelIndexedItemKey(
                        { _, channel -> (channel as LiveChannel).id }, channels,
                    ),
                    contentType = SidePanelIndexedContentType(channels),
                    itemContent = { index -> SidePanelChannelItem(
                        channels, uiState, listFocus, viewModel,
                    )(this, index) },
                )
            } else {
                // Category rows receive showingChannels and firstListId, which lets a pick switch
                // the panel to that category's channels.
                items(
                    count = categories.size,
                    key = SidePanelItemKey(
                        { (it as Category).id }, categories,
                    ),
                    contentType = SidePanelItemContentType(
                        SidePanelNoContentType, categories,
                    ),
                    itemContent = { index -> SidePanelCategoryItem(
                        categories, firstListId, uiState, listFocus, viewModel, showingChannels,
                    )(this, index) },
                )
            }
        }
    }
}

/**
 * Draws the player's video on a TextureView and follows PlayerManager when it rebuilds the player.
 * FIT letterboxes to the video's aspect ratio, FILL stretches over the whole area, and CROP and ZOOM
 * scale the fitted picture up until it covers the area, cutting off what overflows.
 */
@Composable
internal fun PlayerVideoSurface(playerManager: PlayerManager, aspectMode: AspectMode, modifier: Modifier = Modifier) {
    // The player is read on every recomposition. When PlayerManager hands out a new instance, the
    // keyed remember and effect below rerun for it.
    val player = playerManager.player
    val context = LocalContext.current
    // One TextureView is kept for this composition and reattached to each new player.
    val textureView = remember { TextureView(context) }
    // Keyed on the player, so a new player reseeds the size from its current videoSize instead of
    // keeping the old one.
    var videoSize by remember(player) { mutableStateOf(player.videoSize) }
    // Clearing only detaches this view, so another screen that took the player meanwhile keeps it.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(size: VideoSize) {
                videoSize = size
            }
        }
        player.addListener(listener)
        player.setVideoTextureView(textureView)
        // Because onDispose runs before the effect restarts with a new player, the old player is
        // detached from the view before the new one attaches.
        onDispose {
            player.removeListener(listener)
            player.clearVideoTextureView(textureView)
        }
    }
    // pixelWidthHeightRatio corrects non-square pixels. For example, 1920×1080 at 1.0 gives about
    // 1.78, and 1440×1080 at 1.333 gives the same 1.78. An unknown size gives 0.
    val ratio = if (videoSize.width > 0 && videoSize.height > 0) {
        videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
    } else 0f
    BoxWithConstraints(modifier.background(Color.Black).clipToBounds(), contentAlignment = Alignment.Center) {
        // Dividing two Dp values gives a plain Float. With zero height, the area ratio falls back
        // to the video's, which makes cover 1.
        val areaRatio = if (maxHeight > 0.dp) maxWidth / maxHeight else ratio
        val cover = if (ratio > 0f && (aspectMode == AspectMode.CROP || aspectMode == AspectMode.ZOOM)) {
            // Take a 1.78 video in a 1.33 area. aspectRatio fits it to the width, and max(1.33,
            // 0.75) = 1.33 scales it up until it fills the height. clipToBounds then cuts off the
            // sides. CROP and ZOOM give the same scale here.
            max(ratio / areaRatio, areaRatio / ratio)
        } else 1f
        AndroidView(
            factory = { textureView },
            modifier = if (ratio <= 0f || aspectMode == AspectMode.FILL) Modifier.fillMaxSize() else {
                Modifier.aspectRatio(ratio).graphicsLayer {
                    scaleX = cover
                    scaleY = cover
                }
            },
        )
    }
}

/** Formats a position as m:ss, or h:mm:ss from one hour on. */
private fun formatPlaybackTime(positionMs: Long): String {
    // Negative positions count as zero. For example, 3_725_000 ms is 3725 s, or 1 h 2 min 5 s,
    // giving "1:02:05", while 65_000 ms gives "1:05".
    val totalSeconds = positionMs.coerceAtLeast(0L) / 1_000
    val hours = totalSeconds / 3_600
    val minutes = totalSeconds % 3_600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}
