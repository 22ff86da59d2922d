/*
 * Renders a panel of other ways to continue. Each entry of activeAlternatives gets a row whose
 * button hands a UseProfile action to perform. Each entry of available gets a row whose button
 * hands a StartServerTrial action to perform. Every row shares the same busy and status states and
 * reads its labels from JSON fields through the text extension. While busy.value is true, every
 * button is disabled and gets false from appFocusTarget.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.text

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Holds both lists and the two shared states. Because one busy state drives every button, the
 * enabled flag flips for all rows at once.
 */
internal class ContinueOptionsContent(
    private val available: List<JsonObject>,
    private val activeAlternatives: List<JsonObject>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val onSessionReady: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val client: PanelClientRepository,
) {

    /**
     * As an operator invoke, an instance is drawn by calling it like a function. Reading
     * busy.value here makes the whole panel recompose when busy changes.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                "Outras op\u00e7\u00f5es para continuar",
                style = MaterialTheme.typography.titleMedium,
            )
            // The count line appears only when available has entries. With three servers it starts
            // with "3 servidor(es)"; with none the line is skipped.
            if (available.isNotEmpty()) {
                Text(
                    "${available.size} servidor(es) dispon\u00edvel(is) para testar.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Alternatives that already have an active session on another server.
            for (alt in activeAlternatives) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Joins the server_name and username fields with a middle dot. If text yields
                    // "A" and "bob", the label reads "A · bob". The weight pushes the button to
                    // the row's end.
                    Text(
                        alt.text("server_name") + " \u00b7 " + alt.text("username"),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // remember keeps one click lambda across recompositions and rebuilds it only
                    // when scope, container, alt or onSessionReady changes. The busy and status it
                    // passes come from the class fields.
                    Button(
                        onClick = remember(scope, container, alt, onSessionReady) {
                            {
                                perform(
                                    scope,
                                    busy,
                                    status,
                                    UseProfile(
                                        container,
                                        alt,
                                        onSessionReady,
                                    ),
                                )
                            }
                        },
                        modifier = Modifier.appFocusTarget(!busy.value),
                        enabled = !busy.value,
                        contentPadding = PaddingValues(horizontal = 14.dp),
                    ) {
                        Text("Usar")
                    }
                }
            }
            // Servers that can still be tried.
            for (server in available) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        server.text("name"),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Keyed like the alternative rows, but client is added because the trial
                    // action needs it. StartServerTrial also receives status, as well as perform.
                    Button(
                        onClick = remember(scope, client, server, container, onSessionReady) {
                            {
                                perform(
                                    scope,
                                    busy,
                                    status,
                                    StartServerTrial(
                                        client,
                                        server,
                                        container,
                                        onSessionReady,
                                        status,
                                    ),
                                )
                            }
                        },
                        modifier = Modifier.appFocusTarget(!busy.value),
                        enabled = !busy.value,
                        contentPadding = PaddingValues(horizontal = 14.dp),
                    ) {
                        Text("Testar")
                    }
                }
            }
            // Shown after both lists in every case, even when both are empty.
            Text(
                "Teste opcional \u00b7 validade definida pelo servidor.",
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
