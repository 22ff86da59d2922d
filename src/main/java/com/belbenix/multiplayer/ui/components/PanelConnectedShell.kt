/*
 * Connects the app's Compose tree to the panel. The shell collects the panel client's state, keeps
 * the UI state its dialogs share (open section, busy flag, status line, pending callbacks) in
 * remembered MutableStates, and passes all of it down both as composition locals and to
 * PanelConnectedShellContent. Panel actions elsewhere go through perform, which launches in the
 * shell's coroutine scope and reports failures through status. The remaining composables are
 * building blocks for those dialogs: an access gate, a focus barrier for priority messages, the
 * renewal and exit dialogs, payment and support views, and a QR code drawn from a zxing matrix.
 */
package com.belbenix.multiplayer.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import android.os.Build
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.network.PanelUrl
import com.belbenix.multiplayer.data.repository.automaticNotice
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.paymentsVisible
import com.belbenix.multiplayer.data.repository.pendingInboxMessages
import com.belbenix.multiplayer.ui.theme.BrandRed
import coil.compose.AsyncImage
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Wraps the app in the panel's state: provides [LocalPanelActions] and [LocalPanelState] to
 * [content] and lays the access gate and the panel's dialogs over it (PanelConnectedShellContent).
 * The panel is refreshed when the shell starts; [onSessionReady] runs after a panel login, trial
 * or pairing has signed a profile in.
 */
@Composable
fun PanelConnectedShell(container: AppContainer, onSessionReady: () -> Unit, content: @Composable () -> Unit) {
    val client = container.panelClient
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by client.state.collectAsState()
    // Until the panel answers, state is null and data is an empty object, so every lookup below
    // falls back to its default; LocalPanelState still receives the nullable state.
    val data = state ?: JsonObject(emptyMap())
    // A blank section means no panel section is open; any other value names the section to show,
    // and buttons inside the sections switch it directly.
    val section = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val confirmingExit = remember { mutableStateOf(false) }
    val expiredRenewal = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    // Filled by screens through setRecordingPlayback and invoked from the recordings section after
    // that section closes.
    val recordingPlayback = remember { mutableStateOf<(() -> Unit)?>(null) }
    val reportContext = remember { mutableStateOf<ContentReportContext?>(null) }
    // A pending action that needs adult authorization; while it is non-null, the shell reports an
    // open overlay.
    val protectedAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val parentalPin = remember { mutableStateOf("") }
    val parentalError = remember { mutableStateOf("") }
    val priorityFocus = remember { FocusRequester() }
    // Rebuilt only when context changes. From API 28 (P) the platform ImageDecoder path is used,
    // and earlier versions use coil's GifDecoder, so animated images can be decoded; the
    // maintenance image is loaded with this loader.
    val gifLoader = remember(context) {
        ImageLoader.Builder(context).components {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory()) else add(GifDecoder.Factory())
        }.build()
    }
    // Runs once per client. Each call has its own runCatching, so a failed refresh still lets
    // acknowledgeDelivered run, and neither failure reaches the UI.
    LaunchedEffect(client) {
        runCatching { client.refresh() }
        runCatching { client.acknowledgeDelivered() }
    }
    // A missing key or a value that is not a JSON object gives null, and an empty object also
    // counts as no maintenance, because maintaining below uses isNullOrEmpty.
    val maintenance = data["maintenance"] as? JsonObject
    // Rebuilt on every recomposition, so overlayOpen is a snapshot: it is true while a section is
    // open, the exit confirmation is showing or a protected action waits. refresh runs the panel
    // refresh and then the access refresh inside one perform, so a panel failure skips the access
    // refresh and lands in status.
    val actions = PanelActions(
        deviceId = client.deviceId,
        open = { section.value = it },
        refresh = { perform(scope, busy, status) { client.refresh(); container.authRepository.refreshAccess() } },
        setRecordingPlayback = { recordingPlayback.value = it },
        report = { reportContext.value = it; section.value = "Relatar conteúdo" },
        authorizeAdult = { protectedAction.value = it },
        requestExit = { confirmingExit.value = true },
        overlayOpen = section.value.isNotBlank() || confirmingExit.value || protectedAction.value != null,
    )
    // Content below reads the actions and the raw nullable state through these locals.
    CompositionLocalProvider(LocalPanelActions provides actions, LocalPanelState provides state) {
        // A new content object is built and invoked on each recomposition. compact is true below
        // 600 dp of width. blocked is true when the "blocked" flag is set or when access_state is
        // one of the four listed values, so "frozen" blocks even without the flag. The wrapped
        // onSessionReady clears section before calling the caller's callback.
        PanelConnectedShellContent(
            accessProblem = container.authRepository.accessProblem.collectAsState(),
            profiles = data.items("profiles"),
            data = data,
            priority = automaticNotice(data.items("messages")),
            expiredRenewal = expiredRenewal,
            screen = LocalConfiguration.current,
            payments = data.paymentsVisible(),
            client = client,
            clipboard = LocalClipboardManager.current,
            account = container.authRepository.observeAccountInfo().collectAsState(null),
            scope = scope,
            context = context,
            confirmingExit = confirmingExit,
            status = status,
            container = container,
            onSessionReady = { section.value = ""; onSessionReady() },
            busy = busy,
            blocked = data.flag("blocked") || data.text("access_state") in setOf("blocked", "frozen", "revoked", "archived"),
            support = data.obj("support"),
            supportUrl = PanelUrl.decode(),
            section = section,
            compact = LocalConfiguration.current.screenWidthDp < 600,
            maintaining = !maintenance.isNullOrEmpty(),
            publicError = client.publicError.collectAsState(),
            connectionError = client.error.collectAsState(),
            publicLoaded = client.publicLoaded.collectAsState(),
            accent = BrandRed,
            signedIn = client.signedIn,
            inbox = data.pendingInboxMessages(),
            code = code,
            recordingPlayback = recordingPlayback,
            reportContext = reportContext,
            parentalPrompt = container.playerManager.parentalPrompt.collectAsState(),
            protectedAction = protectedAction,
            parentalPin = parentalPin,
            parentalError = parentalError,
            maintenance = maintenance,
            gifLoader = gifLoader,
            priorityFocus = priorityFocus,
            content = content,
        )()
    }
}

/**
 * Runs a panel action in [scope]: [busy] is set while [block] runs, [status] is cleared first and
 * receives the error message when the action fails.
 */
internal fun perform(scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<String>, block: suspend () -> Unit) {
    // The coroutine runs in the caller's scope; perform itself does not stop overlapping runs, so
    // callers disable their buttons while busy is true.
    scope.launch {
        busy.value = true
        // Clearing status first makes a stale error disappear as soon as a new action starts.
        status.value = ""
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to the generic text.
            status.value = e.message ?: "Não foi possível concluir a operação."
        } finally {
            // Runs on success, failure and cancellation alike, so busy does not stay true after
            // the block ends.
            busy.value = false
        }
    }
}

/** Shows [gateContent] instead of the app while access is [blocked]. */
@Composable
fun AccessContentGate(blocked: Boolean, gateContent: @Composable () -> Unit, content: @Composable () -> Unit) {
    if (blocked) gateContent() else content()
}

/**
 * The app content. While a priority message covers the screen the content stays composed, so
 * navigation and playback state survive, but focus cannot move back into it.
 */
internal class PriorityContent(
    private val priority: JsonObject?,
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // focusGroup makes the Box one focus group, and onEnter cancels any move into it while
        // priority is non-null; once priority becomes null, focus can enter again.
        Box(Modifier.fillMaxSize().focusProperties { onEnter = { if (priority != null) cancelFocusChange() } }.focusGroup()) {
            content()
        }
    }
}

/** Renewal dialog over the expired-access screen: the payment details of each profile, or the panel's own without profiles. */
internal class ExpiredRenewalContent(
    private val screen: Configuration,
    private val profiles: List<JsonObject>,
    private val data: JsonObject,
    private val expiredRenewal: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxWidth(0.92f)
                .heightIn(max = (screen.screenHeightDp - 24).coerceAtLeast(180).dp),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF111D31),
            contentColor = Color.White,
        ) {
            Column(
                modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Renovar acesso", style = MaterialTheme.typography.headlineSmall)
                if (profiles.isEmpty()) PaymentView(data.obj("payment"))
                profiles.forEach { profile ->
                    Text(profile.text("server_name"), style = MaterialTheme.typography.titleLarge)
                    PaymentView(profile.obj("payment"))
                    HorizontalDivider()
                }
                OutlinedButton(
                    onClick = { expiredRenewal.value = false },
                    modifier = Modifier.align(Alignment.End).appFocusTarget(true),
                ) { Text("Voltar") }
            }
        }
    }
}

/** Asks before leaving the app; [onExit] stops playback and closes it. */
@Composable
fun ExitConfirmation(onDismiss: () -> Unit, onExit: () -> Unit) {
    StyledAppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onExit, modifier = Modifier.appFocusTarget()) { Text("Sair") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.appFocusTarget(autoFocus = true)) { Text("Ficar") }
        },
        title = { Text("Fechar aplicativo?") },
        text = { Text("A reprodução em andamento será encerrada.") },
    )
}

/**
 * Payment details of a profile or of the panel: the panel's instructions ("message") and a
 * payment link ("url") as a QR code and a button. Without either it points to the support.
 */
@Composable
fun PaymentView(payment: JsonObject) {
    val message = payment.text("message")
    val url = payment.text("url")
    // Message and URL are shown independently, so either can appear without the other; the support
    // hint appears only when both are blank.
    if (message.isBlank() && url.isBlank()) Text("Pagamento não informado pelo painel. Fale com o suporte para renovar.")
    if (message.isNotBlank()) Text(customerMessageText(message))
    if (url.isNotBlank()) {
        LocalQrCode(url)
        MessageLinks(url)
    }
}

/**
 * Support contact of the panel: photo (or the app logo), name and WhatsApp, with the chat link
 * (wa.me, or [supportUrl] without WhatsApp) as a QR code and a button. Shows [emptyText] when
 * the panel gives neither a name nor a link.
 */
@Composable
fun SupportContent(support: JsonObject, logoUrl: String, supportUrl: String, emptyText: String) {
    // Non-digits are dropped, so "+12 (34) 56" becomes "123456" for the wa.me link.
    val whatsapp = support.text("whatsapp").filter(Char::isDigit)
    // With no digits left, the support URL is used instead, and it may itself be blank.
    val link = if (whatsapp.isBlank()) supportUrl else "https://wa.me/$whatsapp"
    // The empty text shows only when both the name and the link are blank; a name with no link
    // still shows the contact row, just without a QR code.
    if (support.text("name").isBlank() && link.isBlank()) {
        Text(emptyText)
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // A blank photo_url falls back to the app logo.
        AsyncImage(
            model = support.text("photo_url").ifBlank { logoUrl },
            contentDescription = null,
            modifier = Modifier.size(64.dp).clip(CircleShape),
        )
        Column {
            // The name falls back to "Atendimento"; the WhatsApp line shows the text as the panel
            // sent it, not the digits-only form.
            Text(support.text("name", "Atendimento"), style = MaterialTheme.typography.titleMedium)
            if (support.text("whatsapp").isNotBlank()) Text(support.text("whatsapp"), color = Color(0xFFB4C4D9))
        }
    }
    if (link.isNotBlank()) {
        LocalQrCode(link)
        Text("Escaneie para falar com o suporte")
        MessageLinks(link)
    }
}

/**
 * A link for the customer's phone, as a QR code drawn on the device (zxing encodes it, nothing is
 * fetched).
 */
@Composable
fun LocalQrCode(url: String) {
    // Encoding is remembered per url. Asking for a 0 x 0 size lets zxing return its smallest
    // matrix, one cell per module plus the quiet zone, which the Canvas then scales itself.
    val matrix = remember(url) { QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(Modifier.size(160.dp).background(Color.White).padding(8.dp)) {
        // The Canvas draws inside the 8 dp padding, and cells are square in pixels: a 288 px area
        // and a 32-wide matrix give 9 px cells.
        val cell = size.minDimension / matrix.width
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            // Only dark modules are drawn; the white background supplies the light ones.
            if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}
