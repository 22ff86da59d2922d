/*
 * Sends the typed parental PIN to the panel client. On success, it either runs the protected
 * action that was waiting for the PIN or lets the player manager allow its pending parental
 * request. The work goes through perform together with busyState and statusState. If the call
 * throws, the PIN stays in place and the error text shown by ParentalPinEntry is set.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.data.repository.PanelClientRepository

import kotlinx.coroutines.CoroutineScope

internal class ParentalUnlockButton(
    private val scope: CoroutineScope,
    private val client: PanelClientRepository,
    private val container: AppContainer,
    private val busyState: MutableState<Boolean>,
    private val parentalPinState: MutableState<String>,
    private val parentalErrorState: MutableState<String>,
    private val protectedActionState: MutableState<(() -> Unit)?>,
    private val statusState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The button is enabled only while nothing is busy and at least four digits are typed.
        // Because ParentalPinEntry caps input at eight, accepted lengths run from 4 to 8.
        val enabled =
            !busyState.value && parentalPinState.value.length >= 4
        Button(
            onClick = {
                perform(scope, busyState, statusState) {
                    try {
                        client.unlockParental(parentalPinState.value)
                        parentalPinState.value = ""
                        parentalErrorState.value = ""
                        if (protectedActionState.value != null) {
                            // Run the action that was waiting for the parental PIN
                            AdultContentGuard.unlock()
                            // The action is read and the state cleared before it runs, so a new
                            // protected action set by the action itself is not wiped afterwards.
                            val action = protectedActionState.value
                            protectedActionState.value = null
                            action?.invoke()
                        } else {
                            container.playerManager.allowParentalRequest()
                        }
                    } catch (e: Exception) {
                        parentalErrorState.value = "PIN incorreto ou n\u00e3o configurado no painel."
                    }
                }
            },
            modifier = Modifier.appFocusTarget(enabled = enabled),
            enabled = enabled,
            content = { Text("Desbloquear") }
        )
    }
}
