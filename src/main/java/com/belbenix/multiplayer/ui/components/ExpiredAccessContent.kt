/*
 * Builds the expired or unverified access screen from support contact data, the signed-in account
 * and stored profiles. Each screen action is wired to the clipboard, an external link, an access
 * recheck or a caller-owned flag. Busy and status are shared with both the recheck and the
 * continue options, while exit and renew only set their flags to true.
 */
package com.belbenix.multiplayer.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.security.AccessValidity
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.domain.model.AccountInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Every value is supplied by the caller and held for the life of the instance. The State fields
 * are read inside invoke, so a change to account or accessProblem shows up on the next
 * recomposition.
 */
internal class ExpiredAccessContent(
    private val support: JsonObject,
    private val supportUrl: String,
    private val client: PanelClientRepository,
    private val clipboard: ClipboardManager,
    private val account: State<AccountInfo?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val onSessionReady: () -> Unit,
    private val payments: Boolean,
    private val accessProblem: State<String?>,
    private val status: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val confirmingExit: MutableState<Boolean>,
    private val expiredRenewal: MutableState<Boolean>,
    private val blocked: Boolean,
    private val data: JsonObject,
    private val profiles: List<JsonObject>,
) {
    @Composable
    operator fun invoke() {
        
            // Keeps only digits, so "+12 34-5" becomes "12345". When nothing is left, the
            // configured supportUrl replaces the wa.me link, both for the shown link and for the
            // launched intent.
            val whatsapp = support.text("whatsapp").filter(Char::isDigit)
            // The title depends only on whether AccessValidity reports the account as expired.
            // onRenew is null when payments is false, because takeIf yields the lambda only when
            // payments is true. When blocked is true, extraContent renders nothing.
            ExpiredAccessScreen(
                supportName = support.text("name", "Atendimento"),
                supportPhotoUrl = support.text("photo_url"),
                supportWhatsapp = support.text("whatsapp"),
                title = if (AccessValidity.expired(account.value)) "Renove seu acesso IPTV" else "Verificação de acesso",
                message = accessProblem.value.orEmpty(),
                username = account.value?.username.orEmpty(),
                deviceModel = Build.MODEL,
                deviceId = client.deviceId,
                supportUrl = if (whatsapp.isBlank()) supportUrl else "https://wa.me/$whatsapp",
                status = status.value,
                busy = busy.value,
                onCopyUsername = {
                    clipboard.setText(AnnotatedString(account.value?.username.orEmpty()))
                    Toast.makeText(context, "Usuário copiado", Toast.LENGTH_SHORT).show()
                },
                onSupport = {
                    runCatching {
                        // Opening the link throws when no installed app can handle it. runCatching
                        // turns that failure into a toast pointing to the QR code instead of a
                        // crash.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(if (whatsapp.isBlank()) supportUrl else "https://wa.me/$whatsapp")))
                    }.onFailure { Toast.makeText(context, "Escaneie o QR code com seu celular para falar com o suporte.", Toast.LENGTH_LONG).show() }
                },
                onCheckAgain = {
                    perform(scope, busy, status, RecheckAccess(container, onSessionReady, client))
                },
                onExit = { confirmingExit.value = true },
                onRenew = { expiredRenewal.value = true }.takeIf { payments },
                extraContent = {
                    if (!blocked) {
                        val trials = data.items("available_trials")
                        // Usable profiles other than the one currently signed in
                        val relatedTrialProfiles = profiles.filter { profile ->
                            profile.flag("enabled", fallback = true) &&
                                profile.text("password").isNotBlank() &&
                                (profile.text("expires_at").toLongOrNull() ?: 0L) > System.currentTimeMillis() / 1000 &&
                                (profile.text("username") != account.value?.username || profile.text("dns").trimEnd('/') != container.panelRepository.activeDns.trimEnd('/'))
                        }
                        // Picks the first profile whose username and slash-trimmed DNS equal the
                        // active session's, regardless of enabled state or expiry. The result is
                        // null when none matches, which hides the label below.
                        val currentAcquiredProfile = profiles.firstOrNull { profile ->
                            profile.text("username") == account.value?.username &&
                                profile.text("dns").trimEnd('/') == container.panelRepository.activeDns.trimEnd('/')
                        }
                        currentAcquiredProfile?.let {
                            Text(
                                "Perfil: ${it.text("server_name")} · ${it.text("username")}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The panel appears only when there is at least one available trial or
                        // related profile. ContinueOptionsContent is built and invoked in place
                        // with the same scope, busy and status as the recheck.
                        if (trials.isNotEmpty() || relatedTrialProfiles.isNotEmpty()) Surface(
                            shape = RoundedCornerShape(18.dp),
                            color = Color(0xFF102D40),
                            content = { ContinueOptionsContent(trials, relatedTrialProfiles, scope, container, onSessionReady, busy, status, client)() },
                        )
                    }
                },
            )
    }
}
