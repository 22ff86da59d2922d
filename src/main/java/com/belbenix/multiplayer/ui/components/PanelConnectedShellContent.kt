/*
 * Builds the connected panel screen as a content gate followed by a set of conditional dialogs,
 * all driven by Compose state handed in through the constructor. The gate chooses between the
 * expired-access flow and the priority wrapper around the main content. Each dialog below it tests
 * the same shared flags (access problem, maintenance, blocked, priority notice, current section),
 * so that, for example, the section and parental dialogs stay hidden while a priority notice is
 * present. Dialogs close by writing back to shared MutableState fields, such as clearing section
 * to "" or setting confirmingExit to false, which recomposes this call without them.
 */
package com.belbenix.multiplayer.ui.components

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.window.DialogProperties
import coil.ImageLoader
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.domain.model.AccountInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * The class creates none of the state it holds; every handle comes from the caller. A write here,
 * such as section.value = "", is therefore seen by every other holder of the same state.
 */
internal class PanelConnectedShellContent(
    private val accessProblem: State<String?>,
    private val profiles: List<JsonObject>,
    private val data: JsonObject,
    private val priority: JsonObject?,
    private val expiredRenewal: MutableState<Boolean>,
    private val screen: Configuration,
    private val payments: Boolean,
    private val client: PanelClientRepository,
    private val clipboard: ClipboardManager,
    private val account: State<AccountInfo?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val confirmingExit: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val container: AppContainer,
    private val onSessionReady: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val blocked: Boolean,
    private val support: JsonObject,
    private val supportUrl: String,
    private val section: MutableState<String>,
    private val compact: Boolean,
    private val maintaining: Boolean,
    private val publicError: State<String>,
    private val connectionError: State<String>,
    private val publicLoaded: State<Boolean>,
    private val accent: Color,
    private val signedIn: Boolean,
    private val inbox: List<JsonObject>,
    private val code: MutableState<String>,
    private val recordingPlayback: MutableState<(() -> Unit)?>,
    private val reportContext: MutableState<ContentReportContext?>,
    private val parentalPrompt: State<Boolean>,
    private val protectedAction: MutableState<(() -> Unit)?>,
    private val parentalPin: MutableState<String>,
    private val parentalError: MutableState<String>,
    private val maintenance: JsonObject?,
    private val gifLoader: ImageLoader,
    private val priorityFocus: FocusRequester,
    private val content: @Composable (() -> Unit),
) {
    // The branches below read accessProblem, expiredRenewal, confirmingExit, busy, section,
    // parentalPrompt and protectedAction through .value. A change to any of these recomposes this
    // call and re-evaluates which dialogs appear.
    @Composable
    operator fun invoke() {
        // The gate receives whether accessProblem is non-null, the expired-access content and the
        // priority content as its two alternatives. Each alternative builds its helper object and
        // invokes it at once.
        AccessContentGate(
            accessProblem.value != null,
            { ExpiredAccessContent(
                client = client,
                scope = scope,
                confirmingExit = confirmingExit,
                container = container,
                onSessionReady = onSessionReady,
                payments = payments,
                accessProblem = accessProblem,
                profiles = profiles,
                data = data,
                support = support,
                supportUrl = supportUrl,
                clipboard = clipboard,
                account = account,
                context = context,
                status = status,
                busy = busy,
                expiredRenewal = expiredRenewal,
                blocked = blocked
            )() },
            { PriorityContent(
                priority = priority,
                content = content
            )() }
        )

        // All three conditions must hold. With payments false the renewal dialog never appears,
        // even when expiredRenewal is true, and dismissing it only resets expiredRenewal.
        if (expiredRenewal.value && accessProblem.value != null && payments) {
            AppDialog(
                onDismiss = { expiredRenewal.value = false },
                content = { ExpiredRenewalContent(
                    screen = screen,
                    profiles = profiles,
                    data = data,
                    expiredRenewal = expiredRenewal
                )() }
            )
        }

        if (confirmingExit.value) {
            // The lambda is keyed on context and container, so the same instance is reused across
            // recompositions until either changes. Playback is stopped first, and the activity is
            // finished only when context is an Activity; with any other Context only the playback
            // stop happens.
            val exitApp = remember(context, container) {
                { ->
                    container.playerManager.stopPlayback()
                    (context as? Activity)?.finish()
                    // The safe call yields Unit?, so the explicit Unit makes the lambda's type ()
                    // -> Unit.
                    Unit
                }
            }

            // Dismissing only clears confirmingExit, which hides this confirmation on the next
            // recomposition. exitApp is the confirm action.
            ExitConfirmation(
                { confirmingExit.value = false },
                exitApp
            )
        }

        // The blocking spinner cannot be dismissed: back press and outside taps are disabled and
        // onDismiss does nothing. It stays until busy is set false, and it is not shown while a
        // priority notice exists.
        if (busy.value && priority == null) {
            AppDialog(
                onDismiss = {},
                properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
                content = { CircularProgressIndicator() }
            )
        }

        // Free trial dialog
        if (accessProblem.value == null && section.value == "Teste gratuito" && !maintaining && !blocked) {
            // Unlike the general section dialog below, this dialog does not check priority. It can
            // therefore appear while a priority notice is present, as long as there is no access
            // problem, maintenance or block.
            AppDialog(
                onDismiss = { section.value = "" },
                properties = DialogProperties(usePlatformDefaultWidth = false),
                content = { FreeTrialContent(
                    screen = screen,
                    compact = compact,
                    data = data,
                    scope = scope,
                    client = client,
                    profiles = profiles,
                    container = container,
                    account = account,
                    onSessionReady = onSessionReady,
                    busy = busy,
                    section = section,
                    status = status,
                    publicError = publicError,
                    connectionError = connectionError,
                    publicLoaded = publicLoaded
                )() }
            )
        }

        // The != "Teste gratuito" test keeps this dialog and the free-trial dialog exclusive. For
        // example, section "Teste gratuito" opens only the free-trial dialog, "Ajuda" opens this
        // one, and "" or whitespace opens neither.
        if (accessProblem.value == null && section.value.isNotBlank() && section.value != "Teste gratuito" && !maintaining && !blocked && priority == null) {
            AppDialog(
                onDismiss = { section.value = "" },
                properties = DialogProperties(usePlatformDefaultWidth = false),
                content = { PanelSectionContent(
                    compact = compact,
                    screen = screen,
                    sectionState = section,
                    data = data,
                    context = context,
                    accent = accent,
                    signedIn = signedIn,
                    scope = scope,
                    client = client,
                    profiles = profiles,
                    container = container,
                    inbox = inbox,
                    support = support,
                    supportUrl = supportUrl,
                    clipboard = clipboard,
                    accountState = account,
                    statusState = status,
                    connectionErrorState = connectionError,
                    codeState = code,
                    busyState = busy,
                    onSessionReady = onSessionReady,
                    recordingPlaybackState = recordingPlayback,
                    reportContextState = reportContext,
                    publicErrorState = publicError,
                    publicLoadedState = publicLoaded
                )() }
            )
        }

        // The parental dialog opens when the prompt flag is set or when an action is waiting for
        // the PIN. An access problem, a priority notice, maintenance or a block each suppress it.
        if (accessProblem.value == null && (parentalPrompt.value || protectedAction.value != null) && priority == null && !maintaining && !blocked
        ) {
            // Cancelling tells the player to drop its pending parental request, discards the
            // queued protected action and clears the typed PIN. The lambda is keyed on container
            // only.
            val cancelParental = remember(container) {
                { ->
                    container.playerManager.cancelParentalRequest()
                    protectedAction.value = null
                    parentalPin.value = ""
                    Unit
                }
            }

            // Tapping outside or pressing back runs the same cancel lambda as the cancel button.
            // The unlock button gets the busy, PIN, error, action and status state so it can
            // update them itself.
            StyledAppAlertDialog(
                onDismissRequest = cancelParental,
                confirmButton = { ParentalUnlockButton(
                    scope = scope,
                    client = client,
                    container = container,
                    busyState = busy,
                    parentalPinState = parentalPin,
                    parentalErrorState = parentalError,
                    protectedActionState = protectedAction,
                    statusState = status
                )() },
                dismissButton = { ParentalCancelButton(
                    container = container,
                    protectedActionState = protectedAction,
                    parentalPinState = parentalPin
                )() },
                title = { Text("Controle parental") },
                text = { ParentalPinEntry(
                    parentalPin = parentalPin,
                    parentalError = parentalError
                )() }
            )
        }

        // This notice dialog covers maintenance, a block or a priority notice, and it is held back
        // while an access problem routes the gate to the expired flow.
        if (accessProblem.value == null && (maintaining || blocked || priority != null)) {
            // Back press and outside taps are disabled and onDismiss is empty, so the notice stays
            // until its condition clears. It uses full width, its window does not fit the system
            // bars, and the third positional argument is true only when a priority notice exists.
            // confirmingExit is passed so the notice can open the exit confirmation.
            AppDialog(
                onDismiss = {},
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                    usePlatformDefaultWidth = false,
                    decorFitsSystemWindows = false
                ),
                priority != null,
                content = { PanelNoticeContent(
                    priority = priority,
                    screen = screen,
                    maintaining = maintaining,
                    maintenance = maintenance,
                    gifLoader = gifLoader,
                    accent = accent,
                    blocked = blocked,
                    data = data,
                    priorityFocus = priorityFocus,
                    scope = scope,
                    client = client,
                    supportUrl = supportUrl,
                    busy = busy,
                    status = status,
                    confirmingExit = confirmingExit
                )() }
            )
        }
    }
}
