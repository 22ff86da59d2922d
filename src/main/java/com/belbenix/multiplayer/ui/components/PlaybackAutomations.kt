/*
 * Drives two overlays from the playback, settings, account, access and appointment flows: a
 * countdown dialog for a due watch appointment, which tunes into its live channel at start time,
 * and a next-episode prompt near the end of an episode. A clock that ticks once per second feeds
 * both the appointment window and the dialog countdown. Effects keyed on the current content look
 * up the following episode and reset per-content state. The appointment dialog takes precedence
 * over the prompt, and both paths play through playerManager with stored credentials before
 * calling onOpenFullscreen.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.local.datastore.PlayerSettings
import com.belbenix.multiplayer.data.repository.WatchAppointment
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.Episode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun PlaybackAutomations(
    container: AppContainer,
    onOpenFullscreen: () -> Unit
) {
    val playbackState by container.playerManager.playbackState.collectAsState()
    val settings by container.playerSettingsStore.settings.collectAsState(initial = PlayerSettings())
    val account by container.authRepository.observeAccountInfo().collectAsState(initial = null)
    val accessProblem by container.authRepository.accessProblem.collectAsState()
    val appointments by container.watchAppointments.items.collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // The clock only advances while the lifecycle is RESUMED, so while paused `now` stays frozen
    // and neither the due window nor the auto-tune can move forward until the screen resumes.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                now = System.currentTimeMillis()
                kotlinx.coroutines.delay(1_000)
            }
        }
    }
    val owner = account?.username
    val panelState = LocalPanelState.current
    val panelBlocked = panelState?.flag("blocked") == true
    // Any one of the three sources counts as denied, and denial suppresses the dialog, the prompt
    // and the automatic tune-in.
    val accessIsDenied = accessProblem != null || container.authRepository.accessDenied() || panelBlocked
    // An appointment is due from 20 s before its start until 5 s after it.
    val due = appointments.firstOrNull { item ->
        !item.handled && item.owner == owner &&
            now >= item.startsAt - 20_000 && now <= item.startsAt + 5_000
    }
    val contentId = playbackState.contentId
    // These three states are remembered per contentId, so starting other content discards the
    // previous next episode, dismissal and prompt visibility.
    val nextEpisode = remember(contentId) { mutableStateOf<Episode?>(null) }
    val dismissed = remember(contentId) { mutableStateOf(false) }
    val countdownVisible = remember(contentId) { mutableStateOf(false) }

    LaunchedEffect(contentId) {
        val request = container.playerManager.currentPlaybackRequest() ?: return@LaunchedEffect
        if (request.contentType != ContentType.EPISODE) return@LaunchedEffect
        val seriesId = request.parentId
        if (seriesId.isNullOrBlank()) return@LaunchedEffect
        // Seasons are flattened and sorted by season and then episode number; any failure while
        // loading gives an empty list, which leaves nextEpisode null.
        val episodes = runCatching {
            container.catalogRepository.getSeriesDetails(seriesId).second
                .flatMap { season -> season.episodes }
                .sortedWith(compareBy<Episode> { it.seasonNumber }.thenBy { it.episodeNumber })
        }.getOrDefault(emptyList())
        val index = episodes.indexOfFirst { it.id == request.contentId }
        // With sorted episodes S1E1, S1E2, S2E1 and current S1E2 (index 1), the next is S2E1; for
        // the last episode, or an id not found, the result is null.
        nextEpisode.value = if (index >= 0) episodes.getOrNull(index + 1) else null
    }

    // Show the next-episode prompt during the last minute of playback.
    val remaining = playbackState.durationMs - playbackState.positionMs
    // Keying on `remaining` re-runs this on every position update. With duration 1,800,000 and
    // position 1,750,000, remaining is 50,000, which falls in range and shows the prompt. At
    // remaining 0 or below with autoplay on, neither branch runs and visibility stays as it was.
    LaunchedEffect(remaining, settings.autoplayNextEpisode, nextEpisode.value) {
        if (settings.autoplayNextEpisode && nextEpisode.value != null &&
            playbackState.durationMs > 0L && remaining in 1..60_000L && !dismissed.value
        ) {
            countdownVisible.value = true
        } else if (remaining > 60_000L || !settings.autoplayNextEpisode) {
            countdownVisible.value = false
        }
    }

    // Once a due appointment starts, tune into its channel.
    LaunchedEffect(due?.id, now >= (due?.startsAt ?: Long.MAX_VALUE), accessIsDenied) {
        if (due == null || now < due.startsAt || accessIsDenied) return@LaunchedEffect
        // The appointment is marked handled before credentials are read, so it is not retried even
        // when no credentials are stored.
        container.watchAppointments.handled(due.id)
        val credentials = container.authRepository.getStoredCredentials() ?: return@LaunchedEffect
        val channel = due.channel
        container.playerManager.play(
            request = PlaybackRequest(
                contentId = channel.id,
                contentType = ContentType.LIVE,
                title = channel.name,
                streamExtension = channel.streamExtension,
                directSource = channel.directSource
            ),
            credentials = credentials
        )
        onOpenFullscreen()
    }

    // Setting dismissed first hides the prompt immediately and keeps the countdown effect from
    // showing it again for this content.
    fun playNext() {
        val target = nextEpisode.value ?: return
        dismissed.value = true
        scope.launch(Dispatchers.Main) {
            val credentials = container.authRepository.getStoredCredentials() ?: return@launch
            container.playerManager.play(
                request = PlaybackRequest(
                    contentId = target.id,
                    contentType = ContentType.EPISODE,
                    title = target.title,
                    streamExtension = target.containerExtension,
                    directSource = target.directSource,
                    imageUrl = target.imageUrl,
                    parentId = target.seriesId,
                    seasonNumber = target.seasonNumber,
                    episodeNumber = target.episodeNumber
                ),
                credentials = credentials
            )
            onOpenFullscreen()
        }
    }

    // The dialog covers only the time before the start; once `now` reaches startsAt, the tune-in
    // effect above takes over. Dismissing it marks the appointment handled.
    if (due != null && !accessIsDenied && now < due.startsAt) {
        AppDialog(onDismiss = { container.watchAppointments.handled(due.id) }) {
            Surface(shape = RoundedCornerShape(24.dp)) {
                DueAppointmentContent(due, container, now)
            }
        }
    } else if (countdownVisible.value && !dismissed.value && !accessIsDenied && settings.autoplayNextEpisode && nextEpisode.value != null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
            NextEpisodePrompt(
                episodeId = contentId,
                title = nextEpisode.value!!.title,
                canAdvance = playbackState.isPlaying && !playbackState.isBuffering && !container.playerManager.pausedForMessage,
                onAdvance = ::playNext,
                onCancel = { dismissed.value = true }
            )
        }
    }
}

/**
 * Body of the due-appointment dialog: counts down to the start, when the channel is tuned in.
 * "Cancelar" marks the appointment handled, so it is neither shown nor tuned in again.
 */
@Composable
private fun DueAppointmentContent(due: WatchAppointment, container: AppContainer, now: Long) {
    // Ceiling division keeps the count from showing 0 early: 12,001 ms left gives (12,001 + 999) /
    // 1000 = 13 s, and 12,000 ms gives 12 s. Negative values are clamped to 0.
    val seconds = ((due.startsAt - now + 999) / 1000).coerceAtLeast(0)
    Column(
        modifier = Modifier.padding(20.dp).widthIn(max = 420.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Agendamento", style = MaterialTheme.typography.titleMedium)
        Text(due.title)
        Text("Abrindo ${due.channel.name} em $seconds s")
        TextButton(
            onClick = { container.watchAppointments.handled(due.id) },
            modifier = Modifier.align(Alignment.End).appFocusTarget(autoFocus = true)
        ) { Text("Cancelar") }
    }
}
