/*
 * Displays the client's device id in the small title style, split into space-separated groups of
 * four characters.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.data.repository.PanelClientRepository

internal class DeviceCodeLabel(
    private val client: PanelClientRepository,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // chunked(4) leaves a shorter last group, so a ten-character id "ABCDEFGHIJ" shows as
        // "ABCD EFGH IJ".
        Text(client.deviceId.chunked(4).joinToString(" "), style = MaterialTheme.typography.titleSmall)
    }
}
