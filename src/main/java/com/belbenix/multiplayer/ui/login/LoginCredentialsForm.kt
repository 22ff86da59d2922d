/*
 * Draws the login form's contents inside a column that the caller provides: a centered header with
 * logo, app name and subtitle, a notice when access was revoked, the username and password fields,
 * a remember-me checkbox, an error line, and the submit button with its progress bar. Every field
 * value and flag comes from uiState.value, and each edit goes straight to a viewModel callback, so
 * the form keeps no state of its own. The busy flag disables the inputs and the button and shows
 * the progress bar. The login starts in viewModel.login, which receives onLoginSuccess.
 */
package com.belbenix.multiplayer.ui.login

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.ui.components.AppInputField
import com.belbenix.multiplayer.ui.components.AppLogo
import com.belbenix.multiplayer.ui.components.appFocusTarget
import kotlinx.serialization.json.JsonObject

/**
 * Holds what the form reads while drawing. Only uiState is observable, so changes to the other
 * values reach the form only through a new instance.
 */
internal class LoginCredentialsForm(
    val state: JsonObject?,
    val viewModel: LoginViewModel,
    val busy: Boolean,
    val error: String?,
    val onLoginSuccess: () -> Unit,
    val branding: JsonObject?,
    val appName: String,
    val onBack: (() -> Unit)?,
    val uiState: State<LoginUiState>,
    val context: Context
) {
    /**
     * As an operator, callers write form(scope). The elements after the header go straight into
     * the caller's layout instead of into a container of their own.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Only the header is grouped and centered here. The elements after it follow the
        // arrangement of the caller's column.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A non-blank branding logo takes precedence over the panel's configured one
            AppLogo(
                branding?.text("logo_url")?.takeIf { it.isNotBlank() } ?: uiState.value.panelConfig.branding.logoUrl,
                Modifier.height(40.dp).widthIn(max = 180.dp)
            )
            // A blank appName, such as "" or "  ", falls back to the app_name string resource.
            Text(
                text = appName.takeIf { it.isNotBlank() } ?: context.getString(R.string.app_name),
                style = MaterialTheme.typography.headlineSmall
            )
            // Having an onBack callback switches the subtitle to the add-account text. Without it,
            // the welcome text is shown.
            Text(
                text = if (onBack != null) "Adicionar uma conta" else "Seu entretenimento começa aqui",
                style = MaterialTheme.typography.bodyLarge,
                color = Color(0xFFBAC8DC)
            )
        }
        // Needs an exact "revoked" match. A null state or any other access_state value shows no
        // notice.
        if (state?.text("access_state") == "revoked") {
            Text(
                text = "Seu acesso anterior foi removido. Escolha um novo acesso ou solicite um teste.",
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The shown text comes back from uiState after onUsernameChanged, so typing only appears
        // once the view model updates its state. A usernameError only colors the field; its
        // message is not drawn here.
        AppInputField(
            value = uiState.value.username,
            onValueChange = viewModel::onUsernameChanged,
            modifier = Modifier.fillMaxWidth().appFocusTarget(!busy),
            enabled = !busy,
            label = { Text(text = "Empresa") },
            isError = uiState.value.usernameError != null,
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        // Masked with PasswordVisualTransformation unless uiState.passwordVisible is true. The
        // visibility button flips that flag in the view model, not in the field.
        AppInputField(
            value = uiState.value.password,
            onValueChange = viewModel::onPasswordChanged,
            modifier = Modifier.fillMaxWidth().appFocusTarget(!busy),
            enabled = !busy,
            label = { Text(text = "Senha") },
            trailingIcon = {
                // Eye button that shows or hides the password.
                IconButton(onClick = viewModel::togglePasswordVisibility) {
                    // The icon shows what a tap will do: VisibilityOff while the password is
                    // visible, because a tap hides it.
                    Icon(
                        imageVector = if (uiState.value.passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (uiState.value.passwordVisible) "Ocultar senha" else "Mostrar senha"
                    )
                }
            },
            isError = uiState.value.passwordError != null,
            visualTransformation = if (uiState.value.passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        // Left-aligned row, so the checkbox and its label sit together whatever the column's
        // alignment is.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Bound to rememberMe in uiState. Unlike the other inputs it is given
            // appFocusTarget(true) and is not disabled, so it stays focusable and editable while
            // busy.
            Checkbox(
                checked = uiState.value.rememberMe,
                onCheckedChange = viewModel::onRememberMeChanged,
                modifier = Modifier.appFocusTarget(true)
            )
            Text(text = "Manter conectado")
        }
        // The error passed to the form, not the per-field errors in uiState, is the only message
        // shown as text. A null error hides the line.
        if (error != null) {
            Text(
                text = error,
                color = Color(0xFFFFB4AB)
            )
        }
        // Disabled while busy, which stops repeated taps from starting a second login. Navigation
        // after success is left to the onLoginSuccess callback handed to the view model.
        Button(
            onClick = { viewModel.login(onLoginSuccess) },
            modifier = Modifier.fillMaxWidth().height(48.dp).appFocusTarget(!busy),
            enabled = !busy,
            shape = RoundedCornerShape(12.dp)
        ) {
            // The label switches to "Entrando…" for as long as busy is true.
            Text(text = if (busy) "Entrando…" else "Entrar")
        }
        // Without a progress value, the bar is indeterminate. It shows only while busy.
        if (busy) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
