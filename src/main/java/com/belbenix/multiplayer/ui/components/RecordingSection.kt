/*
 * Shows a panel for recording the live channel open in the player, either right away or at a
 * chosen time, and lists saved recording jobs and watch appointments. RecordingSection gets the
 * title and stream URL from the PlayerManager, creates a job through RecordingStore, and then
 * either starts RecordingService or schedules the job. A one-second polling loop reloads the job
 * list from the store, so service progress shows up without callbacks. Each job card is drawn by
 * RecordingItem, whose buttons act on the store or service directly. Deletes from both lists go
 * through one shared confirmation dialog keyed by the deleting id.
 */
package com.belbenix.multiplayer.ui.components

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.belbenix.multiplayer.MultiPlayerApplication
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.core.recording.RecordingJob
import com.belbenix.multiplayer.core.recording.RecordingService
import com.belbenix.multiplayer.core.recording.RecordingStore
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.data.repository.WatchAppointment
import com.belbenix.multiplayer.domain.model.AccountInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Holds all form, list and dialog state for the panel. Confirming the form validates the input,
 * creates a job, and then starts or schedules it, with any failure shown in the status text.
 */
@Composable
fun RecordingSection(player: PlayerManager, onPlay: () -> Unit) {
    val context = LocalContext.current
    // One store instance is kept across recompositions, and list, add, schedule, update and delete
    // all go through it.
    val store = remember { RecordingStore(context) }
    // Starts from a snapshot of the store, then gets overwritten by the polling loop and after
    // each confirmed delete.
    var jobs by remember { mutableStateOf(store.list()) }
    // Input is kept to at most three digits, so the parsed duration is 0 to 999. Blank text
    // becomes 0 at submit.
    var durationText by remember { mutableStateOf("30") }
    // Defaults to the moment of first composition and is only used in scheduled mode. It must be
    // in the future at confirm time, so an unchanged default fails validation.
    var startMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    var scheduled by remember { mutableStateOf(false) }
    // Id of the item waiting for delete confirmation. Ids that start with "watch:" are cancelled
    // as watch appointments, and all others are deleted as recording jobs.
    var deleting by remember { mutableStateOf<String?>(null) }

    // The cast throws if the application object is not a MultiPlayerApplication.
    val app = context.applicationContext as MultiPlayerApplication
    val watchAppointments by app.container.watchAppointments.items.collectAsState()
    // Stays null until the account flow emits.
    val accountInfo by app.container.authRepository.observeAccountInfo().collectAsState(initial = null)

    var status by remember { mutableStateOf("") }
    // Pattern with no year, so a start time reads like "25/12 20:30".
    val dateFormat = remember { SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR")) }
    // The result callback is empty, so recording goes ahead whether or not notifications are
    // granted.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Refresh the job list every second while the section is shown
    LaunchedEffect(Unit) {
        // Runs until the section leaves composition, when LaunchedEffect cancels the coroutine at
        // the delay call.
        while (true) {
            jobs = store.list()
            delay(1000)
        }
    }
    // A title/URL pair, read again on every recomposition. When it is null, only the hint text and
    // the lists are shown.
    val source = player.recordingSource()

    val panelActions = LocalPanelActions.current
    var showAdultRecordings by remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        onDispose { }
    }

    Surface(shape = RoundedCornerShape(14.dp), color = Color(0xEE1A2C43), contentColor = Color.White) {
        Text("Gravar agora ou agendar", modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
    }
    Text(source?.first ?: "Abra um canal na TV ao vivo para gravar ou agendar.", color = Color(0xFF9EC1E6))
    if (source != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = !scheduled,
                onClick = { scheduled = false },
                label = { Text("Gravar agora") },
                modifier = Modifier.appFocusTarget(enabled = true),
            )
            FilterChip(
                selected = scheduled,
                onClick = { scheduled = true },
                label = { Text("Agendar") },
                modifier = Modifier.appFocusTarget(enabled = true),
            )
        }
        if (scheduled) {
            // The date picker opens first, and its callback writes the chosen day into cal before
            // opening the time picker, so both choices end up in one Calendar.
            OutlinedButton(
                onClick = {
                    val cal = Calendar.getInstance()
                    DatePickerDialog(
                        context,
                        { _, year, month, day ->
                            cal.set(year, month, day)
                            // Opens in 24-hour mode and is seeded with the current hour and minute
                            // from cal.
                            TimePickerDialog(
                                context,
                                { _, hour, minute ->
                                    cal.set(Calendar.HOUR_OF_DAY, hour)
                                    cal.set(Calendar.MINUTE, minute)
                                    cal.set(Calendar.SECOND, 0)
                                    cal.set(Calendar.MILLISECOND, 0)
                                    // Seconds and milliseconds are zeroed first, so picking 25/12
                                    // then 20:30 gives the millis of 20:30:00 on that day.
                                    startMillis = cal.timeInMillis
                                },
                                cal.get(Calendar.HOUR_OF_DAY),
                                cal.get(Calendar.MINUTE),
                                true,
                            ).show()
                        },
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH),
                    ).show()
                },
                modifier = Modifier.appFocusTarget(enabled = true),
            ) {
                Text("Início: ${dateFormat.format(Date(startMillis))}")
            }
        }
        AppInputField(
            value = durationText,
            onValueChange = { durationText = it.filter(Char::isDigit).take(3) },
            modifier = Modifier.widthIn(max = 280.dp).appFocusTarget(enabled = true),
            label = { Text("Duração em minutos (opcional)") },
            singleLine = true,
        )
        // Shown only in scheduled mode while the store reports that scheduling is not allowed. The
        // intent opens the system exact-alarm settings page for this package.
        if (scheduled && !store.canSchedule()) {
            OutlinedButton(
                onClick = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                },
                modifier = Modifier.appFocusTarget(enabled = true),
            ) { Text("Permitir alarmes / lembretes") }
        }
        // runCatching turns every failed require and every thrown error into the status message,
        // so nothing escapes the click handler.
        Button(
            onClick = {
                status = runCatching {
                    // Both checks apply only when scheduled, so immediate recording skips them.
                    require(!scheduled || startMillis > System.currentTimeMillis()) { "Escolha um horário futuro." }
                    require(!scheduled || store.canSchedule()) { "Permita alarmes e lembretes no Android." }
                    // The request is asynchronous, so the job is created without waiting for the
                    // user's answer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    // source is smart-cast to non-null inside this branch. A duration text of
                    // "045" is stored as 45, and a blank one as 0.
                    val created = store.add(
                        title = source.first,
                        url = source.second,
                        start = if (scheduled) startMillis else System.currentTimeMillis(),
                        minutes = durationText.toIntOrNull() ?: 0,
                    )
                    // If starting or scheduling throws, the job that was just saved is marked
                    // "error" and the exception is rethrown so its message becomes the status.
                    try {
                        if (scheduled) store.schedule(created) else RecordingService.start(context, created.id)
                    } catch (error: Exception) {
                        store.update(created.id, "error", "Não foi possível iniciar/agendar.")
                        throw error
                    }
                    (if (scheduled) "Gravação agendada" else "Gravação iniciada") +
                        ". O aparelho deve permanecer ligado e conectado."
                }.getOrElse { it.message ?: "Não foi possível iniciar." }
            },
            modifier = Modifier.appFocusTarget(enabled = true),
        ) {
            Text(if (scheduled) "Confirmar agendamento" else "Iniciar gravação")
        }
    }
    // The message stays until the next action replaces it.
    if (status.isNotBlank()) Text(status, color = Color.White)
    HorizontalDivider()
    if (jobs.isEmpty()) Text("Nenhuma gravação ainda.", color = Color.White)
    // Counted over all jobs, so the number on the button includes every protected recording,
    // whether or not it is shown.
    val hiddenAdultCount = jobs.count { AdultContentGuard.isAdultLabel(it.title) }
    // The button disappears once authorizeAdult runs its callback, and the flag lasts only while
    // this section stays composed.
    if (hiddenAdultCount > 0 && !showAdultRecordings) {
        OutlinedButton(
            onClick = { panelActions.authorizeAdult { showAdultRecordings = true } },
            modifier = Modifier.appFocusTarget(enabled = true),
        ) { Text("🔒 Mostrar gravações protegidas ($hiddenAdultCount)") }
    }
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Protected titles are left out until authorization sets showAdultRecordings.
        jobs.filter { showAdultRecordings || !AdultContentGuard.isAdultLabel(it.title) }.forEach { job ->
            Surface(
                modifier = Modifier.fillMaxWidth(0.48f),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFF213149),
                contentColor = Color.White,
            ) {
                RecordingItem(
                    job = job,
                    dateFormat = dateFormat,
                    store = store,
                    manager = player,
                    onPlay = onPlay,
                    onDelete = { deleting = it },
                    onStatus = { status = it },
                )
            }
        }
    }
    Text("Agendamentos para assistir", color = Color.White, style = MaterialTheme.typography.titleMedium)
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Shares the same delete callback, so these items also go through the confirmation dialog
        // below.
        WatchAppointmentItems(
            appointments = watchAppointments,
            accountInfo = accountInfo,
            dateFormat = dateFormat,
            onDelete = { deleting = it },
        )
    }

    // The dialog shows while an id is pending, and both buttons clear it so it closes.
    deleting?.let { id ->
        StyledAppAlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                Button(
                    modifier = Modifier.appFocusTarget(),
                    onClick = {
                        status = runCatching {
                            // The prefix is stripped before cancelling, so "watch:abc" cancels
                            // "abc".
                            if (id.startsWith("watch:")) {
                                app.container.watchAppointments.cancel(id.removePrefix("watch:"))
                            } else {
                                store.delete(id)
                            }
                            // Reloads at once so the deleted job vanishes without waiting for the
                            // next poll.
                            jobs = store.list()
                            "Item excluído."
                        }.getOrElse { it.message ?: "Não foi possível excluir." }
                        deleting = null
                    },
                ) { Text("Excluir") }
            },
            dismissButton = {
                TextButton(
                    modifier = Modifier.appFocusTarget(),
                    onClick = { deleting = null },
                ) { Text("Cancelar") }
            },
            title = { Text("Excluir item?") },
            text = { Text("Gravações concluídas serão apagadas do dispositivo.") },
        )
    }
}

/**
 * Draws one job card with its status, time range, size and error. The action buttons depend on the
 * job's state, and a shared Excluir button always sends the id up for confirmation.
 */
@Composable
private fun RecordingItem(
    job: RecordingJob,
    dateFormat: SimpleDateFormat,
    store: RecordingStore,
    manager: PlayerManager,
    onPlay: () -> Unit,
    onDelete: (String) -> Unit,
    onStatus: (String) -> Unit,
) {
    val context: Context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(RecordingStore.statusLabel(job.status), color = Color(0xFFD1D5DB))
        Text(job.title, style = MaterialTheme.typography.titleMedium)
        // The duration is multiplied as a Long. For example, a start of 20:00 plus 90 minutes
        // gives an end of 21:30.
        val end = if (job.durationMinutes > 0) {
            " até " + dateFormat.format(Date(job.startTimeMillis + job.durationMinutes * 60_000L))
        } else {
            ""
        }
        Text(dateFormat.format(Date(job.startTimeMillis)) + end, color = Color(0xFF9CA3AF))
        if (job.durationMinutes > 0) Text(job.durationMinutes.toString() + " minutos", color = Color(0xFF9CA3AF))
        // Integer division by one million, so 1,500,000 bytes shows as 1 MB. Sizes of zero or less
        // hide the line.
        if (job.fileSize > 0L) Text("Arquivo: " + (job.fileSize / 1_000_000L) + " MB", color = Color(0xFF9CA3AF))
        if (job.error.isNotBlank()) Text(RecordingStore.friendlyError(job.error), color = Color(0xFFFCA5A5))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Checks run in order, so a job matching several predicates only gets the buttons of
            // the first match.
            when {
                RecordingStore.isScheduled(job) -> {
                    Button(
                        modifier = Modifier.fillMaxWidth().appFocusTarget(enabled = true),
                        onClick = { store.delete(job.id) },
                    ) { Text("Cancelar agendamento") }
                    Button(
                        modifier = Modifier.fillMaxWidth().appFocusTarget(enabled = true),
                        onClick = { RecordingService.start(context, job.id) },
                    ) { Text("Gravar agora") }
                }
                RecordingStore.isPlayable(job) -> {
                    Button(
                        modifier = Modifier.fillMaxWidth().appFocusTarget(enabled = true),
                        onClick = {
                            val file = store.playableFile(job.id)
                            onStatus(manager.playDownloaded(job.title, file?.toURI().toString()))
                            if (file != null) onPlay()
                        },
                    ) { Text("Assistir no app") }
                    Button(
                        modifier = Modifier.fillMaxWidth().appFocusTarget(enabled = true),
                        onClick = {
                            // The file is shared through the app's FileProvider, since file:// URIs
                            // may not leave the app.
                            runCatching {
                                val file = requireNotNull(store.playableFile(job.id))
                                val uri = FileProvider.getUriForFile(context, "${context.packageName}.recordings", file)
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(uri, "video/mp2t")
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }.onFailure { onStatus("Não foi possível abrir o player externo.") }
                        },
                    ) { Text("Player externo") }
                }
                RecordingStore.isActive(job) -> {
                    Button(
                        modifier = Modifier.fillMaxWidth().appFocusTarget(enabled = true),
                        onClick = { RecordingService.stop(context, job.id) },
                    ) { Text("Parar gravação") }
                }
                else -> {
                    // Queues the job again; the service records queued jobs until their end, and a
                    // start still ahead waits for its alarm.
                    Button(
                        modifier = Modifier.fillMaxWidth().appFocusTarget(enabled = true),
                        onClick = {
                            runCatching {
                                store.update(job.id, "queued")
                                if (job.start > System.currentTimeMillis()) store.schedule(job) else RecordingService.start(context, job.id)
                            }.onFailure { onStatus(it.message ?: "Não foi possível tentar novamente.") }
                        },
                    ) { Text("Tentar novamente") }
                }
            }
            // Sends the id to the parent, which asks for confirmation before deleting.
            Button(
                modifier = Modifier.fillMaxWidth().appFocusTarget(enabled = true),
                onClick = { onDelete(job.id) },
            ) { Text("Excluir") }
        }
    }
}

/**
 * Draws one card per watch appointment of the signed-in account, with its channel and start time.
 * Excluir sends the id as "watch:<id>", so the shared confirmation cancels the appointment.
 */
@Composable
private fun WatchAppointmentItems(
    appointments: List<WatchAppointment>,
    accountInfo: AccountInfo?,
    dateFormat: SimpleDateFormat,
    onDelete: (String) -> Unit,
) {
    val own = appointments.filter { it.owner == accountInfo?.username && !it.handled }
    if (own.isEmpty()) Text("Nenhum agendamento para assistir.", color = Color.White)
    own.forEach { item ->
        Surface(
            modifier = Modifier.fillMaxWidth(0.48f),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF213149),
            contentColor = Color.White,
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                Text(item.channel.name + " · " + dateFormat.format(Date(item.startsAt)), color = Color(0xFF9CA3AF))
                Button(
                    modifier = Modifier.fillMaxWidth().appFocusTarget(enabled = true),
                    onClick = { onDelete("watch:" + item.id) },
                ) { Text("Excluir") }
            }
        }
    }
}
