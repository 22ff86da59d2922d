/*
 * Shows the parental PIN prompt as a masked numeric field bound to parentalPin. Below it, the text
 * in parentalError appears whenever it is not blank. Both states belong to the caller, so the
 * unlock button can read the PIN and write errors that show up here.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

internal class ParentalPinEntry(
    private val parentalPin: MutableState<String>,
    private val parentalError: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Digite seu PIN. Padrão: 0000.")
            // Keeps only digits, at most 8 of them.
            val onPinChange = remember {
                { value: String ->
                    parentalPin.value = value.filter { it.isDigit() }.take(8)
                }
            }
            AppInputField(
                value = parentalPin.value,
                onValueChange = onPinChange,
                modifier = Modifier.appFocusTarget(true),
                label = { Text("PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true
            )
            if (parentalError.value.isNotBlank()) {
                Text(parentalError.value)
            }
        }
    }
}
