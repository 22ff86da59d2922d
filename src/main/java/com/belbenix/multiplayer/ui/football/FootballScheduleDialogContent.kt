/*
 * Renders the scheduling form for one match as a scrollable column whose every value lives in
 * MutableState holders passed in by the caller, so the composable keeps no state of its own. The
 * caller fills channels and loading, and user actions here write selected, date, time and minutes
 * back into those holders. The confirm button stays disabled until a channel is chosen. Once
 * enabled, it launches scheduleMatch in the supplied scope with the same holders, so anything that
 * call writes to error shows up below the fields on the next recomposition.
 */
package com.belbenix.multiplayer.ui.football

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.components.AppInputField
import com.belbenix.multiplayer.ui.components.FocusableSurface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body of the schedule dialog: channel choice, date/time/antecedence fields and the confirm/close buttons. */
@Composable
internal fun FootballScheduleDialogContent(
    match: FootballMatch,
    scope: CoroutineScope,
    vm: FootballViewModel,
    onClose: () -> Unit,
    loading: MutableState<Boolean>,
    channels: MutableState<List<LiveChannel>>,
    selected: MutableState<LiveChannel?>,
    date: MutableState<String>,
    time: MutableState<String>,
    minutes: MutableState<String>,
    error: MutableState<String>,
) {
    // Padding is applied before verticalScroll, so it stays outside the scrolled content, and the
    // whole form scrolls when it is taller than the dialog.
    Column(
        modifier =
            Modifier
                .widthIn(max = 560.dp)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(text = "Agendar ${match.team1} × ${match.team2}", style = MaterialTheme.typography.titleLarge)
        // The count appears only after loading turns false, so an empty result reads "0 canais
        // encontrados" next to the empty-list message further down.
        Text(
            text =
                if (loading.value) {
                    "Buscando canais da transmissão…"
                } else {
                    "${channels.value.size} canais encontrados. Escolha exatamente qual deseja abrir."
                },
        )
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = Color(4282989086L),
        ) {
            Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(text = "🔔 Máximo de 3 agendamentos por dia")
                Text(text = "🔔 Aviso 20 segundos antes do jogo")
            }
        }
        // The spinner is shown alongside the channel rows, not instead of them, because the list
        // below is drawn whatever the loading flag is.
        if (loading.value) CircularProgressIndicator()
        // Selection is matched by id rather than by object identity, so a reloaded list keeps the
        // same row highlighted. Tapping the selected row again leaves it selected.
        channels.value.forEach { channel ->
            FocusableSurface(
                onClick = { selected.value = channel },
                modifier = Modifier.fillMaxWidth(),
                selected = (selected.value?.id == channel.id),
            ) { Text(text = channel.name) }
        }
        // This message needs both conditions, so an empty list shows only the spinner while
        // loading is still true.
        if (!loading.value && channels.value.isEmpty()) {
            Text(text = "Nenhum canal correspondente foi encontrado.")
        }
        // Date and time are accepted as free text, with no format check at this point.
        AppInputField(
            value = date.value,
            onValueChange = { date.value = it },
            modifier = Modifier.appFocusTarget(),
            label = { Text("Data") },
            singleLine = true,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AppInputField(
                value = time.value,
                onValueChange = { time.value = it },
                modifier = Modifier.weight(1f).appFocusTarget(),
                label = { Text("Horário BR") },
                singleLine = true,
            )
            // Every non-digit character is stripped on each change, so typing "1a5" stores "15",
            // and clearing the field stores an empty string.
            AppInputField(
                value = minutes.value,
                onValueChange = { minutes.value = it.filter { char ->
                    char.isDigit()
                } },
                modifier = Modifier.weight(1f).appFocusTarget(),
                label = { Text("Minutos antes") },
                singleLine = true,
            )
        }
        Text(
            text =
                "Horário de Brasília. Aviso 20 segundos antes, com o aplicativo aberto. Máximo de 3 por dia, sem sobreposição.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The check uses isNotBlank, so an error made only of whitespace is not shown.
        if (error.value.isNotBlank()) {
            Text(text = error.value, color = MaterialTheme.colorScheme.error)
        }
        // Each click starts a separate coroutine in the caller's scope, so its lifetime follows
        // that scope rather than this composition. The button and its focus target both depend on
        // a non-null selection.
        Button(
            onClick = { scope.launch {
                scheduleMatch(
                    vm,
                    match,
                    onClose,
                    date,
                    time,
                    minutes,
                    error,
                    selected,
                )
            } },
            enabled = (selected.value != null),
            modifier = Modifier.appFocusTarget(selected.value != null),
        ) {
            Text("Confirmar agendamento")
        }
        // Closing calls onClose directly and leaves every state holder unchanged.
        TextButton(onClick = onClose, modifier = Modifier.appFocusTarget()) {
            Text("Fechar")
        }
    }
}
