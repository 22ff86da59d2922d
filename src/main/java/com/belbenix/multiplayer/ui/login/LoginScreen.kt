/*
 * Builds the login screen from the view model's UI state and the panel configuration read from
 * composition locals, with panel branding taking priority over the view model's config. Two
 * ColumnScope lambdas hold the content: the credential form, and a device-access block with trial,
 * device code, support, retry and exit actions. Comparing available width with height decides
 * whether they sit side by side or stack in one scrolling column.
 */
package com.belbenix.multiplayer.ui.login

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.ui.components.AppWallpaper
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.components.LocalPanelActions
import com.belbenix.multiplayer.ui.components.LocalPanelState

@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onLoginSuccess: () -> Unit,
    onBack: (() -> Unit)? = null
) {
    // The State object is kept alongside the delegated value because it is passed as-is to
    // LoginCredentialsForm.
    val uiState = viewModel.uiState.collectAsState()
    val state by uiState
    val context = LocalContext.current
    val panel = LocalPanelState.current
    val panelActions = LocalPanelActions.current
    // While a submit is loading, the trial button is disabled and the flag is handed to the
    // credential form.
    val busy = state.submitState is UiState.Loading
    // One message is shown, picked in order: submit error, then username error, then password
    // error; with both a submit and a username error, the submit error wins.
    val message = (state.submitState as? UiState.Error)?.message ?: state.usernameError ?: state.passwordError
    val branding = panel?.obj("branding")
    // A missing or blank panel app name falls back to the view model's configured branding name.
    val appName = branding?.text("app_name")?.takeIf { it.isNotBlank() } ?: state.panelConfig.branding.appName
    val features = panel?.obj("customization")?.obj("features")
    // The trial button needs the feature enabled (or no feature config) and at least one trial offered
    val trialsAvailable = (features == null || features.flag("trial_button", true)) && !panel?.items("trials").isNullOrEmpty()
    // The handler is registered only when a back action is supplied.
    if (onBack != null) {
        BackHandler(onBack = onBack)
    }
    // The form's result is invoked with this ColumnScope as receiver, so either layout can place
    // it as column content.
    val credentials: @Composable ColumnScope.() -> Unit = { LoginCredentialsForm(panel, viewModel, busy, message, onLoginSuccess, branding, appName, onBack, uiState, context)(this) }
    // The device id is shown in groups of four, e.g. ABCDEFGHIJKL as ABCD EFGH IJKL.
    val deviceAccess: @Composable ColumnScope.() -> Unit = {
        if (trialsAvailable) {
            Button(onClick = { panelActions.open("Teste gratuito") }, enabled = !busy, modifier = Modifier.fillMaxWidth().height(48.dp).appFocusTarget(!busy)) { Text("Teste gratuito") }
        }
        Text("Código do aparelho", style = MaterialTheme.typography.labelLarge, color = Color(0xFFBAC8DC))
        Text(panelActions.deviceId.chunked(4).joinToString(" "), style = MaterialTheme.typography.headlineSmall)
        Text("Informe os 12 caracteres ao atendimento para liberar seu acesso.", style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = { panelActions.open("Aparelho") }, modifier = Modifier.fillMaxWidth().appFocusTarget(true)) { Text("Trocar aparelho") }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            // Support shows when there is no features object or when its support flag, read with
            // true as default, is true.
            if (features == null || features.flag("support", true)) TextButton(onClick = { panelActions.open("Suporte") }, modifier = Modifier.appFocusTarget(true)) { Text("Suporte") }
            TextButton(onClick = panelActions.refresh, modifier = Modifier.appFocusTarget(true)) { Text("Tentar novamente") }
            // The back button appears only with onBack, matching the BackHandler registration.
            onBack?.let { TextButton(onClick = it, modifier = Modifier.appFocusTarget(true)) { Text("Voltar") } }
        }
        TextButton(onClick = { (context as? Activity)?.finish() }, modifier = Modifier.appFocusTarget(true)) { Text("Encerrar") }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFF080F1B)), contentAlignment = Alignment.Center) {
        // A 1280x720 dp area counts as wide; square or portrait areas do not.
        val wide = maxWidth > maxHeight
        val wallpaperUrl = branding?.text("wallpaper_url")?.takeIf { it.isNotBlank() } ?: state.panelConfig.branding.wallpaperUrl
        AppWallpaper(wallpaperUrl)
        // Drawn after the wallpaper, this translucent layer darkens it beneath the panel.
        Box(Modifier.fillMaxSize().background(Color(0xB8080F1B)))
        // Width caps at 1040 dp when wide and 600 dp otherwise; the height cap subtracts 32 dp to
        // match the 16 dp padding above and below.
        Surface(
            modifier = Modifier.padding(16.dp)
                .widthIn(max = if (wide) 1040.dp else 600.dp)
                .fillMaxWidth()
                .heightIn(max = maxHeight - 32.dp),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xF2101B2B),
            contentColor = Color.White,
            tonalElevation = 4.dp
        ) {
            // Wide screens show the credentials and the device access side by side; narrow ones
            // stack them in one scrolling column.
            if (wide) {
                Row(Modifier.padding(24.dp), Arrangement.spacedBy(24.dp)) {
                    // Each half remembers its own scroll state, so the columns scroll
                    // independently.
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), Arrangement.spacedBy(12.dp), content = credentials)
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), Arrangement.spacedBy(12.dp), content = deviceAccess)
                }
            } else {
                // Both blocks share this one scroll state and scroll together.
                Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState()), Arrangement.spacedBy(12.dp)) {
                    credentials()
                    deviceAccess()
                }
            }
        }
    }
}
