/*
 * Picks the recording button label: schedule wording for a future program, record-now wording
 * otherwise.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ScheduleOrRecordLabel(future: Boolean) {
    Text(if (future) "Agendar gravação" else "Gravar agora")
}
