/*
 * Collects the current PIN and a new PIN typed twice, holding each entry in remembered Compose
 * state so it survives recomposition. Input lambdas clean each value, a derived flag gates the
 * save button, and the click passes the current and new PIN to onSave and then empties all three
 * fields.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun ChangeParentalPinForm(
    disabled: Boolean,
    onSave: (currentPin: String, newPin: String) -> Unit
) {
    val selectableModifier = Modifier.appFocusTarget()
    // The current-PIN field keeps up to eight digits, while the new and confirmation fields keep
    // exactly four at most, so an existing longer PIN can still be typed.
    var currentPin by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Alterar PIN deste aparelho", style = MaterialTheme.typography.titleMedium)

        AppInputField(
            value = currentPin,
            onValueChange = { value ->
                currentPin = value.filter(Char::isDigit).take(8)
            },
            modifier = selectableModifier,
            label = { Text("PIN atual") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )

        AppInputField(
            value = newPin,
            onValueChange = { value ->
                newPin = value.filter(Char::isDigit).take(4)
            },
            modifier = selectableModifier,
            label = { Text("Novo PIN") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )

        AppInputField(
            value = confirmPin,
            onValueChange = { value ->
                confirmPin = value.filter(Char::isDigit).take(4)
            },
            modifier = selectableModifier,
            label = { Text("Confirmar novo PIN") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )

        // Example: current "1234", new "5678", confirm "5678" with disabled false gives true; a
        // confirmation of "567" keeps it false, and so does a current PIN of three digits.
        val canSave = !disabled &&
            currentPin.length >= 4 &&
            newPin.length == 4 &&
            confirmPin == newPin
        Button(
            onClick = {
                onSave(currentPin, newPin)
                currentPin = ""
                newPin = ""
                confirmPin = ""
            },
            enabled = canSave,
            modifier = Modifier.appFocusTarget(canSave)
        ) {
            Text("Salvar novo PIN")
        }
    }
}
