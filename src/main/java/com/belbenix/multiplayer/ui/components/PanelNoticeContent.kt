/*
 * Draws the notice that replaces normal use: a full-screen priority message, or a bounded card for
 * maintenance or blocked access. Title and text follow one precedence, maintenance over blocked
 * over the priority message, and the buttons follow it too. A priority message gets an acknowledge
 * button, while anything else gets a retry, an optional support QR code and a button that sets the
 * exit confirmation flag. Both actions go through perform with the shell's busy and status states,
 * and the status line at the bottom shows their errors.
 */
package com.belbenix.multiplayer.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * priority, maintenance and data may be null; every lookup on them goes through text and flag,
 * which accept the nullable objects.
 */
internal class PanelNoticeContent(
    private val priority: JsonObject?,
    private val screen: Configuration,
    private val maintaining: Boolean,
    private val maintenance: JsonObject?,
    private val gifLoader: ImageLoader,
    private val accent: Color,
    private val blocked: Boolean,
    private val data: JsonObject?,
    private val priorityFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val client: PanelClientRepository,
    private val supportUrl: String,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val confirmingExit: MutableState<Boolean>
) {
    /**
     * Without a priority message the card is up to 640 dp wide and 92% of the width, and no taller
     * than the screen minus 24 dp, with 180 dp as the floor; with one it fills the screen with
     * square corners.
     */
    @Composable
    operator fun invoke() {
        // Priority messages take the whole screen; everything else is a bounded card.
        Surface(
            modifier = if (priority != null) Modifier.fillMaxSize() else
                Modifier.widthIn(max = 640.dp)
                    .fillMaxWidth(.92f)
                    .heightIn(max = (screen.screenHeightDp - 24).coerceAtLeast(180).dp),
            shape = RoundedCornerShape(if (priority != null) 0.dp else 24.dp),
            color = MaterialTheme.colorScheme.background,
            contentColor = Color.White, border = null, shadowElevation = 0.dp
        ) {
            Column(
                modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)
            ) {
                // The image shows only during maintenance with a non-blank image_url, and it goes
                // through gifLoader so that an animated image can play.
                if (maintaining && !text(maintenance, "image_url").isNullOrBlank()) AsyncImage(
                    model = text(maintenance, "image_url"),
                    contentDescription = "Manutenção",
                    imageLoader = gifLoader,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp)
                )
                Icon(
                    imageVector = Icons.Default.Notifications, contentDescription = null,
                    modifier = Modifier.size(44.dp), tint = accent
                )
                // Maintenance wins even when access is also blocked. An access_state of "archived"
                // or "blocked" falls to the generic blocked title, and a priority message with
                // is_welcome set gets the welcome title.
                Text(
                    when {
                        maintaining -> text(maintenance, "title", "Sistema em manutenção")
                        blocked -> when (text(data, "access_state")) {
                            "revoked" -> "Acesso revogado"
                            "frozen" -> "Acesso congelado"
                            else -> "Acesso bloqueado"
                        }
                        priority != null && flag(priority, "is_welcome") -> "Boas-vindas"
                        else -> "Mensagem importante"
                    }, style = MaterialTheme.typography.headlineMedium
                )
                // The body follows the same order; a blocked panel without "message" shows the
                // default support hint.
                val visibleMessage = when {
                    maintaining -> text(maintenance, "message").orEmpty()
                    blocked -> text(data, "message", "Fale com o suporte.").orEmpty()
                    else -> priority?.let { text(it, "body") }.orEmpty()
                }
                Text(customerMessageText(visibleMessage))
                // Links are taken from the priority body only, never from maintenance or block
                // texts.
                if (!maintaining && !blocked && priority != null) MessageLinks(
                    text(
                        priority,
                        "body"
                    )
                )
                // eta is shown as the panel sent it.
                if (maintaining && !text(maintenance, "eta").isNullOrBlank()) Text("Previsão: ${text(maintenance, "eta")}")
                if (!maintaining && !blocked && priority != null) {
                    // Remembered per scope, client and priority, so a new priority message gets a
                    // lambda that acknowledges that message and not the previous one.
                    val openAction = remember(scope, client, priority) {
                        {
                            perform(
                                scope,
                                busy,
                                status,
                                AcknowledgePriorityMessage(client, priority)
                            )
                        }
                    }
                    // The shell's priorityFocus requester is attached here, so focus can be moved
                    // straight to this button while the content behind refuses it.
                    Button(
                        onClick = openAction,
                        modifier = Modifier.focusRequester(priorityFocus).appFocusTarget(!busy.value),
                        enabled = !busy.value
                    ) {
                        Text("Abrir mensagem")
                    }
                } else {
                    // This branch also covers the case with no maintenance, no block and no
                    // priority message.
                    val retryAction = remember(scope, client) {
                        {
                            perform(
                                scope,
                                busy,
                                status,
                                RetryPanelRefresh(client)
                            )
                        }
                    }
                    Button(
                        onClick = retryAction,
                        modifier = Modifier.appFocusTarget(!busy.value),
                        enabled = !busy.value
                    ) {
                        Text("Tentar novamente")
                    }
                    // The support QR code is shown only when supportUrl is non-blank.
                    if (supportUrl.isNotBlank()) {
                        LocalQrCode(supportUrl)
                        Text("Escaneie para falar com o suporte")
                    }
                    // Only sets confirmingExit, which the shell counts as an open overlay.
                    val openConfirmation = remember { { confirmingExit.value = true } }
                    TextButton(
                        onClick = openConfirmation,
                        modifier = Modifier.appFocusTarget(true)
                    ) { Text("Revisar dados cadastrais") }
                }
                // Errors from either action appear here, since perform writes them to status.
                if (status.value.isNotBlank()) Text(status.value)
            }
        }
    }
}
