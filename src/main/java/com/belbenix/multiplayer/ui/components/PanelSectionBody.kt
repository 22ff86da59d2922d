/*
 * Renders the body of the open panel section, chosen by the section text: device and profiles,
 * support, messages, renewal, parental control, content reports and recordings. Every network
 * action runs through perform with the shell's shared busy and status states, so one progress bar
 * and one status line at the bottom serve all sections. Sections move to each other or close by
 * writing section. The recordings and report sections also use the callback and context the shell
 * stored in recordingPlayback and reportContext.
 */
package com.belbenix.multiplayer.ui.components

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.domain.model.AccountInfo
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Conteúdo rolável da seção ativa do painel conectado.
 */
internal class PanelSectionBody(
    private val compact: Boolean,
    private val data: JsonObject,
    private val context: Context,
    private val accent: Color,
    private val signedIn: Boolean,
    private val scope: CoroutineScope,
    private val client: PanelClientRepository,
    private val profiles: List<JsonObject>,
    private val container: AppContainer,
    private val inbox: List<JsonObject>,
    private val support: JsonObject,
    private val supportUrl: String,
    private val section: MutableState<String>,
    private val clipboard: ClipboardManager,
    private val account: State<AccountInfo?>,
    private val status: MutableState<String>,
    private val connectionError: State<String>,
    private val code: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val onSessionReady: () -> Unit,
    private val recordingPlayback: MutableState<(() -> Unit)?>,
    private val reportContext: MutableState<ContentReportContext?>,
    private val publicError: State<String>,
    private val publicLoaded: State<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // Compact screens get tighter padding and spacing; the whole body scrolls as one column.
        Column(
            modifier = Modifier
                .padding(if (compact) 12.dp else 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 12.dp),
        ) {
            // The branding app_name is shown above every section except the device one, falling
            // back to the app's own name resource.
            if (section.value != "Aparelho") {
                Text(data.obj("branding").text("app_name", context.getString(R.string.app_name)), color = accent, style = MaterialTheme.typography.labelLarge)
            }
            // Only two names are mapped to other titles; any other section shows its own name, so
            // "Suporte" is titled "Suporte".
            val title = when (section.value) {
                "Aparelho" -> "Perfil e conta"
                "Mensagens" -> "Seus avisos"
                else -> section.value
            }
            Text(title, style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.headlineSmall)
            // A section name without a branch here shows only the header and the footer.
            when (section.value) {
                "Aparelho" -> {
                    // The compact layout puts the username and device model on the left and the
                    // copyable device code on the right.
                    if (compact) {
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // Copies the signed-in username, or an empty string with no
                                // account; unlike in the wide layout, this button appears whether
                                // or not a profile is signed in.
                                TextButton(
                                    onClick = {
                                        clipboard.setText(AnnotatedString(account.value?.username.orEmpty()))
                                        status.value = "Usuário copiado."
                                    },
                                    modifier = Modifier.appFocusTarget(true),
                                    contentPadding = PaddingValues(0.dp),
                                    content = { AccountUsernameLabel(account)(this) },
                                )
                                Text(
                                    "${Build.MANUFACTURER} ${Build.MODEL}",
                                    color = Color(0xFFB4C4D9),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            Column(
                                horizontalAlignment = Alignment.End,
                                verticalArrangement = Arrangement.Top,
                            ) {
                                Text(
                                    "Código do aparelho",
                                    color = Color(0xFFB4C4D9),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                // The copied device code is the client's deviceId, the same value
                                // the shell exposes through PanelActions.
                                TextButton(
                                    onClick = {
                                        clipboard.setText(AnnotatedString(client.deviceId))
                                        status.value = "Código copiado."
                                    },
                                    modifier = Modifier.appFocusTarget(true),
                                    contentPadding = PaddingValues(horizontal = 4.dp),
                                    content = { DeviceCodeLabel(client)(this) },
                                )
                            }
                        }
                    } else {
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            Surface(
                                shape = RoundedCornerShape(16.dp),
                                color = accent.copy(alpha = 0.18f),
                            ) {
                                Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
                                    // The avatar shows the first character of the username in
                                    // upper case, or nothing when there is no account.
                                    Text(account.value?.username.orEmpty().take(1).uppercase(), color = accent, style = MaterialTheme.typography.headlineSmall)
                                }
                            }
                            Column(Modifier.weight(1f)) {
                                if (signedIn) {
                                    TextButton(
                                        onClick = {
                                            clipboard.setText(AnnotatedString(account.value?.username.orEmpty()))
                                            status.value = "Usuário copiado."
                                        },
                                        modifier = Modifier.appFocusTarget(true),
                                        contentPadding = PaddingValues(0.dp),
                                        content = { AccountUsernameLabel(account)(this) },
                                    )
                                }
                                Text(
                                    "${Build.MANUFACTURER} ${Build.MODEL}",
                                    color = Color(0xFFB4C4D9), style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // In the wide layout the device code gets its own card, drawn by
                        // DeviceCodeContent with the same clipboard and status.
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = Color(0xFF1B2B40),
                            content = { DeviceCodeContent(clipboard, client, status, accent)() },
                        )
                    }
                    // Devices that are not signed in get this copy hint and, further down, the
                    // code field and link button instead of the trial entry.
                    if (!signedIn) {
                        Text("Toque no código para copiar e informar ao atendimento.")
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = { section.value = "Suporte" }, modifier = Modifier.appFocusTarget(true)) { Text("Suporte") }
                        // The trial entry is offered only to a signed-in device.
                        if (signedIn) OutlinedButton(onClick = { section.value = "Teste gratuito" }, modifier = Modifier.appFocusTarget(true)) { Text("Testar grátis") }
                    }
                    // The client's connection error, if any, appears under the buttons.
                    if (connectionError.value.isNotBlank()) {
                        Text(connectionError.value, color = Color(0xFFFFB4AB))
                    }
                    if (!signedIn) {
                        // Input is cut to 12 characters and upper-cased with Locale.ROOT, so the
                        // result does not depend on the device language: typing "abc" gives "ABC",
                        // and a 13th character is dropped.
                        AppInputField(
                            code.value,
                            { code.value = it.take(12).uppercase(Locale.ROOT) },
                            Modifier.fillMaxWidth().appFocusTarget(true),
                            singleLine = true,
                            placeholder = { Text("XXXXXX XXXXXX") },
                        )
                        // Enabled only at exactly 12 characters. On failure LinkDevice never
                        // reaches its success message, and perform puts the error in status
                        // instead.
                        Button(
                            onClick = { perform(scope, busy, status, LinkDevice(client, code, status)) },
                            modifier = Modifier.appFocusTarget(!busy.value && code.value.length == 12),
                            enabled = !busy.value && code.value.length == 12,
                        ) { Text("Verificar acesso") }
                    }
                    // A profile is in use when its username matches the account and its DNS
                    // matches the active one, with trailing slashes ignored; that profile shows
                    // "Em uso" and the others offer a switch.
                    profiles.forEach { profile ->
                        val current = profile.text("username") == account.value?.username &&
                                profile.text("dns").trimEnd('/') == container.panelRepository.activeDns.trimEnd('/')
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = if (current) accent.copy(alpha = 0.10f) else Color(0xFF192638),
                            contentColor = Color.White,
                        ) {
                            Row(
                                Modifier.fillMaxWidth().padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Text(profile.text("server_name") + " · " + profile.text("username"), Modifier.weight(1f))
                                // UseProfileAndClose receives section and the shell's
                                // onSessionReady wrapper, as in the trial dialog.
                                if (current) Text("Em uso", color = accent) else Button(
                                    onClick = { perform(scope, busy, status, UseProfileAndClose(container, profile, onSessionReady, section)) },
                                    modifier = Modifier.appFocusTarget(!busy.value),
                                    enabled = !busy.value,
                                    contentPadding = PaddingValues(horizontal = 14.dp),
                                ) { Text("Usar") }
                            }
                        }
                    }
                    // Refreshes the panel through panelRefreshWithStatus, which also receives
                    // status.
                    OutlinedButton(
                        onClick = { perform(scope, busy, status) { panelRefreshWithStatus(client, status) } },
                        modifier = Modifier.appFocusTarget(!busy.value), enabled = !busy.value,
                    ) { Text("Verificar licença") }
                }
                "Suporte" -> SupportContent(
                    support, data.obj("branding").text("logo_url"), supportUrl,
                    when {
                        // A public-data error wins over the loading text, and the fallback text
                        // shows only after the public data has loaded without error.
                        publicError.value.isNotBlank() -> publicError.value
                        !publicLoaded.value -> "Carregando atendimento do painel…"
                        else -> "Atendimento não informado pelo painel conectado."
                    },
                )
                "Mensagens" -> {
                    // inbox is the shell's list of pending messages; each read action acknowledges
                    // one message by its id with read = true.
                    if (inbox.isEmpty()) Text("Nenhuma mensagem pendente.")
                    inbox.forEach { message ->
                        InboxMessage(message = message, busy = busy.value, onRead = {
                            perform(scope, busy, status) { client.acknowledge(message.text("id"), read = true) }
                        })
                    }
                }
                "Renovar" -> {
                    // Same layout as the expired-renewal dialog: the panel's payment when there
                    // are no profiles, otherwise one block per profile.
                    if (profiles.isEmpty()) PaymentView(data.obj("payment"))
                    profiles.forEach { profile ->
                        Text(profile.text("server_name"), style = MaterialTheme.typography.titleLarge)
                        PaymentView(profile.obj("payment"))
                        HorizontalDivider()
                    }
                }
                "Controle parental" -> {
                    Text("PIN inicial: 0000, se não tiver sido alterado.")
                    // The form hands back the current and the new PIN; the success text is set
                    // only after changeParentalPin returns.
                    ChangeParentalPinForm(disabled = busy.value) { current, next ->
                        perform(scope, busy, status) {
                            client.changeParentalPin(current, next)
                            status.value = "PIN alterado."
                        }
                    }
                    // Locking runs at once, outside perform, and this button is not disabled while
                    // busy.
                    Button(onClick = {
                        AdultContentGuard.lock()
                        status.value = "Proteção reativada. O próximo conteúdo adulto solicitará o PIN."
                    }, modifier = Modifier.appFocusTarget(true)) { Text("Exigir PIN novamente") }
                }
                "Relatar conteúdo" -> {
                    // Without a stored context the form starts from an empty ContentReportContext.
                    // After a successful send the section closes and a toast confirms it; on
                    // failure the section stays open with the error in status.
                    ContentReportForm(
                        content = reportContext.value ?: ContentReportContext(),
                        sending = busy.value,
                        onSend = { values ->
                            perform(scope, busy, status) {
                                // section is cleared only after the report call returns, so a
                                // failed send keeps the form open.
                                client.report(values)
                                section.value = ""
                                Toast.makeText(context, "Relato enviado. O atendimento responderá pelo sino do aplicativo.", Toast.LENGTH_LONG).show()
                            }
                        },
                    )
                }
                "Gravações" -> {
                    // The section is closed before the stored playback callback runs; nothing
                    // plays when no callback is stored.
                    RecordingSection(container.playerManager) {
                        section.value = ""
                        recordingPlayback.value?.invoke()
                    }
                }
            }
            // Footer shared by all sections: progress while busy, the last status text, and a
            // close button that clears section.
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (status.value.isNotBlank()) Text(status.value)
            TextButton(onClick = { section.value = "" }, modifier = Modifier.appFocusTarget(true)) { Text("Fechar") }
        }
    }
}
