/*
 * Backs out of a parental PIN prompt. It cancels the player manager's pending parental request,
 * drops any protected action waiting on the PIN and clears the typed PIN, so the next prompt
 * starts empty.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.belbenix.multiplayer.core.di.AppContainer

internal class ParentalCancelButton(
    private val container: AppContainer,
    private val protectedActionState: MutableState<(() -> Unit)?>,
    private val parentalPinState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                container.playerManager.cancelParentalRequest()
                protectedActionState.value = null
                parentalPinState.value = ""
            },
            modifier = Modifier.appFocusTarget(enabled = true),
            content = { Text("Cancelar") }
        )
    }
}
