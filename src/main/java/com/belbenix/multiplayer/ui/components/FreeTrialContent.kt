/*
 * Renders the free-trial dialog, with one card for each entry in the panel's "trials" list, each
 * matched to a saved profile by server id. A trial already bound to the signed-in account on the
 * active DNS is marked as in use. A matched trial switches to that profile and an unmatched one
 * requests a trial, both through perform, which drives the shared busy and status states. The
 * cards, the refresh button, the progress bar and the status line all read the same busy flag, so
 * every action is disabled while one runs; "Voltar" closes the dialog by clearing section.
 */
package com.belbenix.multiplayer.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.domain.model.AccountInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Holds everything the dialog needs by reference; busy, section and status are the shell's shared
 * MutableStates, so writes made here show up in the rest of the panel UI.
 */
internal class FreeTrialContent(
    private val screen: Configuration,
    private val compact: Boolean,
    private val data: JsonObject,
    private val scope: CoroutineScope,
    private val client: PanelClientRepository,
    private val profiles: List<JsonObject>,
    private val container: AppContainer,
    private val account: State<AccountInfo?>,
    private val onSessionReady: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val section: MutableState<String>,
    private val status: MutableState<String>,
    private val publicError: State<String>,
    private val connectionError: State<String>,
    private val publicLoaded: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The card is at most 680 dp wide and 92% of the width, and its height is capped at the
        // screen height minus 24 dp but never below 180 dp: a 540 dp screen gives a 516 dp cap,
        // and a 150 dp screen gives 126 dp, which is lifted to 180 dp.
        Surface(
            modifier =
                Modifier
                    .widthIn(max = 680.dp)
                    .fillMaxWidth(0.92f)
                    .heightIn(max = (screen.screenHeightDp - 24).coerceAtLeast(180).dp),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF111D31),
            contentColor = Color.White,
        ) {
            // verticalScroll lets the content scroll when it is taller than the height cap.
            Column(
                modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Testes disponíveis",
                    style =
                        if (compact) {
                            MaterialTheme.typography.titleMedium
                        } else {
                            MaterialTheme.typography.headlineSmall
                        },
                )
                Text(text = "Escolha o servidor que deseja experimentar.", color = Color(0xFFB4C4D9))
                for (trial in items(data, "trials")) {
                    // The first profile whose "server_id" equals the trial's "id" wins; with no
                    // match, server is null and the card offers a trial instead of a switch.
                    val server =
                        profiles.firstOrNull {
                            text(it, "server_id") == text(trial, "id")
                        }
                    // The trial is the current one when it belongs to the signed-in account on the active DNS
                    val currentServer =
                        server != null &&
                            text(server, "username") == account.value?.username &&
                            text(server, "dns").trimEnd('/') ==
                            container.panelRepository.activeDns.trimEnd('/')
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = Color(0xFF213149),
                        contentColor = Color.White,
                    ) {
                        // A server with a profile already is switched to; otherwise its trial is requested.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(text(trial, "name"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                            // currentServer needs a matching profile, an account username equal to
                            // the profile's, and the same DNS ignoring trailing slashes, so "x/"
                            // and "x" match; with no signed-in account the username comparison is
                            // against null, fails, and the button is shown.
                            if (currentServer) {
                                Text("Em uso", color = Color(0xFFB4C4D9))
                            } else {
                                // The click only starts perform; the branch inside runs in the
                                // coroutine, and any exception it throws ends up in status instead
                                // of escaping the dialog.
                                Button(
                                    onClick = {
                                        perform(scope, busy, status) {
                                            if (server != null) {
                                                // Both paths receive onSessionReady; section goes
                                                // only to the profile switch and status only to the
                                                // trial request.
                                                UseProfileAndClose(container, server, onSessionReady, section)()
                                            } else {
                                                StartServerTrial(client, trial, container, onSessionReady, status)()
                                            }
                                        }
                                    },
                                    modifier = Modifier.appFocusTarget(!busy.value),
                                    enabled = !busy.value,
                                ) {
                                    Text(if (server != null) "Usar" else "Testar")
                                }
                            }
                        }
                    }
                }
                // With no trials, errors take precedence: any non-blank public or connection error
                // gives the failure text, otherwise the text depends on whether the public data
                // has loaded yet.
                if (items(data, "trials").isEmpty()) {
                    Text(
                        text =
                            if (publicError.value.isBlank() && connectionError.value.isBlank()) {
                                if (!publicLoaded.value) {
                                    "Carregando servidores…"
                                } else {
                                    "Nenhum teste disponível no momento. Isso não remove seus acessos já vinculados."
                                }
                            } else {
                                "Não foi possível consultar os testes. Atualize e tente novamente."
                            },
                    )
                }
                // Runs panelRefresh(client) through perform, sharing the busy flag with the trial
                // buttons.
                OutlinedButton(
                    onClick = {
                        perform(scope, busy, status) { panelRefresh(client) }
                    },
                    modifier = Modifier.appFocusTarget(!busy.value),
                    enabled = !busy.value,
                ) {
                    Text("Ativar teste")
                }
                // The bar and the status line reflect the shell's shared states, so they also show
                // work started from other panel sections that use the same busy and status.
                if (busy.value) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (status.value.isNotBlank()) {
                    Text(
                        text = status.value,
                        color = Color(0xFFFFC7A8),
                    )
                }
                // The shell counts a blank section as no open section; this button stays enabled
                // and focusable even while busy.
                OutlinedButton(
                    onClick = { section.value = "" },
                    modifier = Modifier.align(Alignment.End).appFocusTarget(true),
                ) {
                    Text("Voltar")
                }
            }
        }
    }
}
