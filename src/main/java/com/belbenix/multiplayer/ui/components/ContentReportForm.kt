/*
 * Renders a problem-report form for one piece of content and passes the entered values to the
 * caller as a string map when the user presses send. All field state is tied to the given content,
 * and the caller handles the actual sending, disabling the button through the sending flag. Which
 * fields appear depends on content.type: a "live" entry with a blank id gets an editable channel
 * name, and a "series" entry gets season and episode inputs.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ContentReportForm(content: ContentReportContext, sending: Boolean, onSend: (Map<String, String>) -> Unit) {
    // Every field is remembered with content as the key, so passing a different
    // ContentReportContext discards the edits and restarts from its title, its season and the
    // defaults.
    var title by remember(content) { mutableStateOf(content.title) }
    // The default must equal one of the chip labels below so that one chip starts selected.
    var problem by remember(content) { mutableStateOf("Não reproduz") }
    var season by remember(content) { mutableStateOf(content.season) }
    var episode by remember(content) { mutableStateOf("") }
    var detail by remember(content) { mutableStateOf("") }
    // A live entry without an id lets the user type the channel name.
    if (content.type == "live" && content.id.isBlank()) AppInputField(title, { title = it.take(240) }, Modifier.fillMaxWidth().appFocusTarget(true), label = { Text("Nome do canal") }, placeholder = { Text("Ex.: canal ao vivo") }, singleLine = true)
    else Text(content.title, style = MaterialTheme.typography.titleLarge)
    Text("Conte o que aconteceu. O atendimento responderá pelo sino do aplicativo.")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("Não reproduz", "Travando", "Sem áudio", "Legenda", "Conteúdo incorreto", "Outro").forEach { item -> FilterChip(problem == item, { problem = item }, { Text(item) }, modifier = Modifier.appFocusTarget(true)) }
    }
    if (content.type == "series") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only digits are kept, up to four, so pasting "S02E10" leaves "0210".
        AppInputField(season, { season = it.filter(Char::isDigit).take(4) }, Modifier.weight(1f).appFocusTarget(true), label = { Text("Temporada") }, singleLine = true)
        AppInputField(episode, { episode = it.filter(Char::isDigit).take(4) }, Modifier.weight(1f).appFocusTarget(true), label = { Text("Episódio") }, singleLine = true)
    }
    // Detail is capped at 2000 characters and is sent untrimmed.
    AppInputField(detail, { detail = it.take(2000) }, Modifier.fillMaxWidth().appFocusTarget(true), label = { Text("Detalhes") }, minLines = 2, maxLines = 4)
    // The map always holds all seven keys. For non-series content, season keeps content.season and
    // episode stays empty. Only live content sends the trimmed typed title, which must be
    // non-blank to enable the button.
    Button(onClick = {
        onSend(mapOf("content_id" to content.id, "content_type" to content.type, "title" to if (content.type == "live") title.trim() else content.title, "season" to season, "episode" to episode, "problem" to problem, "detail" to detail))
    }, enabled = !sending && (content.type != "live" || title.isNotBlank()), modifier = Modifier.appFocusTarget(!sending && (content.type != "live" || title.isNotBlank()))) {
        Text("Enviar")
    }
}
