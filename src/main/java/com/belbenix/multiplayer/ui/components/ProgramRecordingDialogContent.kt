/*
 * Builds the dialog for one EPG program with two independent groups of choices: watching and
 * recording. If an appointment exists, it can be cancelled; otherwise a valid future program can
 * be scheduled for watching. If a recording job exists, it can be cancelled or stopped; otherwise
 * a valid program can be recorded or scheduled. statusState and busyState are shared with the
 * helper calls, which fill the feedback text and progress bar here and disable most buttons while
 * work runs. Close calls onClose, and so does a successful appointment add.
 */
package com.belbenix.multiplayer.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.recording.RecordingJob
import com.belbenix.multiplayer.core.recording.RecordingStore
import com.belbenix.multiplayer.data.repository.WatchAppointment
import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * valid, future, appointment and recording are fixed for this instance. A new appointment or job
 * only shows after the caller builds the dialog again with new values.
 */
internal class ProgramRecordingDialogContent(
    private val program: EpgProgram,
    private val channel: LiveChannel,
    private val valid: Boolean,
    private val appointment: WatchAppointment?,
    private val container: AppContainer,
    private val future: Boolean,
    private val actions: PanelActions,
    private val accountState: State<AccountInfo?>,
    private val onClose: () -> Unit,
    private val recording: RecordingJob?,
    private val scope: CoroutineScope,
    private val store: RecordingStore,
    private val context: Context,
    private val statusState: MutableState<String>,
    private val busyState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.widthIn(max = 520.dp).heightIn(max = 480.dp).verticalScroll(rememberScrollState()).padding(20.dp),
            Arrangement.spacedBy(12.dp)
        ) {
            Text(program.title, style = MaterialTheme.typography.titleLarge)
            Text("${channel.name} \u00b7 ${program.startTimeLabel} \u2013 ${program.endTimeLabel}")
            // An invalid program shows only this notice, plus the cancel buttons for any existing
            // appointment or recording.
            Text(if (!valid) "Programa encerrado ou sem hor\u00e1rio v\u00e1lido." else "Escolha o que fazer com este programa.")
            if (statusState.value.isNotBlank()) {
                Text(statusState.value)
            }
            if (busyState.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // Cancelling takes effect at once without touching busyState. The dialog stays open
            // and shows a confirmation.
            if (appointment != null) {
                Text("Assistir agendado")
                OutlinedButton(
                    onClick = {
                        container.watchAppointments.cancel(appointment.id)
                        statusState.value = "Agendamento para assistir cancelado."
                    },
                    modifier = Modifier.appFocusTarget()
                ) {
                    Text("Cancelar agendamento")
                }
            } else if (valid && future) {
                // An account is required because the appointment's owner is its username. The
                // click handler checks the username again, since the account may be null by the
                // time the click happens.
                val canWatch = !busyState.value && accountState.value != null
                Button(
                    onClick = {
                        permitted(container, channel, actions, statusState) {
                            val username = accountState.value?.username
                            if (username != null) {
                                // add returns an error message or null. Null becomes an empty
                                // status, which both clears an old message and marks success for
                                // the check below.
                                val error = container.watchAppointments.add(
                                    WatchAppointment(
                                        owner = username,
                                        title = program.title,
                                        startsAt = program.startTimeMs,
                                        endsAt = program.endTimeMs,
                                        channel = channel
                                    )
                                )
                                statusState.value = error ?: ""
                                // An empty status means the appointment was accepted
                                if (statusState.value.isEmpty()) {
                                    onClose()
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().appFocusTarget(!busyState.value && accountState.value != null),
                    enabled = canWatch
                ) {
                    Text("Agendar para assistir")
                }
                Text(
                    "Com o aplicativo aberto, avisaremos 20 segundos antes e mudaremos para este canal. At\u00e9 3 agendamentos por dia, sem sobreposi\u00e7\u00e3o.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A job whose status is "scheduled" is labelled as scheduled, and any other status as
            // recording in progress. Cancelling runs in scope and hands onClose to
            // cancelRecordingAndClose.
            if (recording != null) {
                Text(if (recording.status == "scheduled") "Grava\u00e7\u00e3o agendada" else "Gravando este programa")
                OutlinedButton(
                    onClick = {
                        scope.launch { cancelRecordingAndClose(onClose, store, recording) }
                    },
                    modifier = Modifier.appFocusTarget(!busyState.value),
                    enabled = !busyState.value,
                    content = { CancelOrStopLabel(recording) }
                )
            } else if (valid) {
                Button(
                    onClick = {
                        permitted(container, channel, actions, statusState) {
                            // Only programs that start in the future need an exact alarm. A
                            // program already airing skips this check and goes straight to
                            // recordProgramWithCredentials.
                            if (program.startTimeMs > System.currentTimeMillis() && !store.canSchedule()) {
                                statusState.value = "Permita alarmes e lembretes e confirme novamente."
                                // Exact alarms need the user's permission from Android 12 on
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    // runCatching swallows a failure to open the settings screen,
                                    // such as no activity handling the intent. The status text
                                    // then stays as the only guidance, and the user confirms
                                    // again.
                                    runCatching {
                                        context.startActivity(
                                            Intent(
                                                "android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                                                Uri.parse("package:" + context.packageName)
                                            )
                                        )
                                    }
                                }
                            } else {
                                // busyState is set before the coroutine starts, so the buttons are
                                // disabled on the next recomposition. recordProgramWithCredentials
                                // receives busyState and statusState for the rest of the work.
                                busyState.value = true
                                scope.launch {
                                    recordProgramWithCredentials(
                                        container, channel, onClose, program, store, context, statusState, busyState
                                    )
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().appFocusTarget(!busyState.value),
                    enabled = !busyState.value,
                    content = { ScheduleOrRecordLabel(future) }
                )
                Text(
                    "O aparelho deve ficar ligado e conectado. Consulte o resultado em Grava\u00e7\u00f5es.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Close is disabled while busy, so this button cannot dismiss the dialog in the middle
            // of a request.
            OutlinedButton(
                onClick = onClose,
                modifier = Modifier.fillMaxWidth().appFocusTarget(!busyState.value),
                enabled = !busyState.value
            ) {
                Text("Fechar")
            }
        }
    }
}
