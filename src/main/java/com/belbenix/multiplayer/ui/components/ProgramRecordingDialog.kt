/*
 * Builds the detail dialog for one guide program and the short status label shown next to a
 * program. Both match the account's watch appointments and a polled list of recording jobs to a
 * program by channel id and exact start time. Only unhandled appointments and jobs in an active
 * status count. The dialog refreshes a clock every second to decide whether the program is still
 * available or yet to start. It passes its shared status and busy flags, store, scope and match
 * results to the content builder.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.belbenix.multiplayer.MultiPlayerApplication
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.recording.RecordingJob
import com.belbenix.multiplayer.core.recording.RecordingStore
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.data.repository.WatchAppointment
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Polls the recording store every two seconds for the current list of jobs.
@Composable
fun rememberEpgRecordings(): List<RecordingJob> {
    val context = LocalContext.current
    // Keyed on context, so a new context restarts the loop with a fresh store. Callers see an
    // empty list until the first read on the IO dispatcher returns.
    return produceState(initialValue = emptyList<RecordingJob>(), key1 = context) {
        val store = RecordingStore(context)
        while (true) {
            value = withContext(Dispatchers.IO) { store.list() }
            delay(2_000)
        }
    }.value
}

fun epgScheduleLabel(
    program: EpgProgram, channel: LiveChannel?, owner: String?,
    appointments: List<WatchAppointment>, recordings: List<RecordingJob>,
): String {
    // With no selected channel the label is empty, whatever the appointments or recordings hold.
    val selected = channel ?: return ""
    val labels = mutableListOf<String>()
    if (appointments.any { it.owner == owner && it.channel.id == selected.id && it.startsAt == program.startTimeMs && !it.handled }) {
        labels += "Assistir agendado"
    }
    // The first matching job wins. "scheduled" reads as scheduled, while "recording" and
    // "stopping" both read as recording. If an appointment and a scheduled job both match, the
    // result is "Assistir agendado · Gravação agendada".
    recordings.firstOrNull { it.channelId == selected.id && it.programStart == program.startTimeMs && it.status in listOf("scheduled", "recording", "stopping") }
        ?.let { labels += if (it.status == "scheduled") "Gravação agendada" else "Gravando" }
    return labels.joinToString(" · ")
}

@Composable
fun ProgramRecordingDialog(program: EpgProgram, channel: LiveChannel, onClose: () -> Unit) {
    val context = LocalContext.current
    val container = (context.applicationContext as MultiPlayerApplication).container
    val scope = rememberCoroutineScope()
    val store = remember { RecordingStore(context) }
    // Starts as null, so until the account emits, the appointment lookup below compares owners
    // against null.
    val accountState = container.authRepository.observeAccountInfo().collectAsState(null)
    val account by accountState
    val appointments by container.watchAppointments.items.collectAsState()
    val recordings = rememberEpgRecordings()
    val actions = LocalPanelActions.current
    val statusState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) { now = System.currentTimeMillis(); delay(1_000) } }
    // Requires a real start time and an end still ahead. With start 1000, end 5000 and now 3000,
    // the program is available but not future.
    val available = program.startTimeMs > 0L && program.endTimeMs > now
    val future = program.startTimeMs > now
    val watch = appointments.firstOrNull { it.owner == account?.username && it.channel.id == channel.id && it.startsAt == program.startTimeMs && !it.handled }
    val recording = recordings.firstOrNull { it.channelId == channel.id && it.programStart == program.startTimeMs && it.status in listOf("scheduled", "recording", "stopping") }
    // Dismissal is ignored while busy. The busy value is read when the lambda runs, not when it is
    // built.
    val requestClose = remember(onClose) { { if (!busy) onClose() } }

    AppDialog(onDismiss = requestClose) {
        Surface(
            shape = MaterialTheme.shapes.large,
            content = { ProgramRecordingDialogContent(
                program, channel, available, watch, container, future, actions, accountState,
                onClose, recording, scope, store, context, statusState, busyState,
            )() },
        )
    }
}

// Runs the action only when access is valid, asking for adult authorization on adult channels.
internal fun permitted(
    container: AppContainer, channel: LiveChannel, actions: PanelActions,
    status: MutableState<String>, afterPlay: () -> Unit,
) {
    // Access counts as valid only when it is not denied and no access problem is pending.
    // Otherwise the action is skipped and only the status text changes.
    if (!container.authRepository.accessDenied() && container.authRepository.accessProblem.value == null) {
        // The adult check looks only at the channel name.
        if (AdultContentGuard.isAdultLabel(channel.name)) actions.authorizeAdult(afterPlay) else afterPlay()
        return
    }
    status.value = "Atualize seu acesso para continuar."
}
