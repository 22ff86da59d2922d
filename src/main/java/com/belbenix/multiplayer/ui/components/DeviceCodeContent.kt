/*
 * Shows a labeled button with this device's id split into groups of four characters. Tapping it
 * copies the raw id to the clipboard and writes a confirmation into the shared status state, which
 * the caller owns and displays.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.data.repository.PanelClientRepository

/** Device code row: tapping the button copies the device id to the clipboard. */
internal class DeviceCodeContent(
    private val clipboard: ClipboardManager,
    private val client: PanelClientRepository,
    private val status: MutableState<String>,
    private val accent: Color,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Código do aparelho",
                color = Color(0xFFB4C4D9),
                style = MaterialTheme.typography.labelLarge
            )
            // The click lambda is rebuilt only when clipboard or client changes; status is read
            // through this instance when the button is clicked.
            TextButton(
                onClick = remember(clipboard, client) {
                    {
                        // Copies the unspaced id, not the grouped text shown on the button, so a
                        // pasted code has no separators.
                        clipboard.setText(AnnotatedString(client.deviceId))
                        status.value = "Código copiado."
                    }
                },
                modifier = Modifier.appFocusTarget(true),
            ) {
                // Groups of four make the id easier to read, e.g. "ABCDEFGHIJ" becomes "ABCD EFGH
                // IJ"; an empty id shows empty text.
                Text(client.deviceId.chunked(4).joinToString(" "), color = accent, style = MaterialTheme.typography.titleLarge)
            }
        }
    }
}
