/*
 * Draws the dark rounded card that holds the active panel section and sizes it from the current
 * section name, the compact flag and the screen height. Every other constructor value is handed
 * unchanged to PanelSectionBody, whose result is invoked as the card's content. The holder keeps
 * no state of its own. The MutableState and State values belong to the caller and are shared with
 * the body, so writes made inside a section reach whoever created them.
 */
package com.belbenix.multiplayer.ui.components

import android.content.Context
import android.content.res.Configuration

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.domain.model.AccountInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Holds the inputs for one section card. Callers build it and then call it like a composable
 * function, since invoke is its only member.
 */
internal class PanelSectionContent(
    private val compact: Boolean,
    private val screen: Configuration,
    private val sectionState: MutableState<String>,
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
    private val clipboard: ClipboardManager,
    private val accountState: State<AccountInfo?>,
    private val statusState: MutableState<String>,
    private val connectionErrorState: State<String>,
    private val codeState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val onSessionReady: () -> Unit,
    private val recordingPlaybackState: MutableState<(() -> Unit)?>,
    private val reportContextState: MutableState<ContentReportContext?>,
    private val publicErrorState: State<String>,
    private val publicLoadedState: State<Boolean>
) {
    /**
     * Must be called from a composable context. Each call rebuilds the card and the
     * PanelSectionBody inside it from the current state values.
     */
    @Composable
    operator fun invoke() {
        // The width cap reads sectionState during composition, so switching to "Aparelho" narrows
        // the card to 600 dp and any other section allows 760 dp. fillMaxWidth takes 96% of the
        // width in compact mode and 92% otherwise, still bounded by that cap. Height is capped at
        // the screen height minus 24 dp, but never below 180 dp: a 700 dp screen gives 676 dp, and
        // a 150 dp screen gives 180 dp.
        Surface(
            modifier = Modifier
                .widthIn(
                    max = (if (sectionState.value == "Aparelho") 600 else 760).dp
                )
                .fillMaxWidth(if (compact) 0.96f else 0.92f)
                .heightIn(
                    max = (screen.screenHeightDp - 24).coerceAtLeast(180).dp
                ),
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFF101B2B),
            contentColor = Color.White,
            content = { PanelSectionBody(
                compact,
                data,
                context,
                accent,
                signedIn,
                scope,
                client,
                profiles,
                container,
                inbox,
                support,
                supportUrl,
                sectionState,
                clipboard,
                accountState,
                statusState,
                connectionErrorState,
                codeState,
                busyState,
                onSessionReady,
                recordingPlaybackState,
                reportContextState,
                publicErrorState,
                publicLoadedState
            )() }
        )
    }
}
