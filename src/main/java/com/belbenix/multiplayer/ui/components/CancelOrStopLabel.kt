/*
 * Labels the end-recording button: cancel wording when the job's status is exactly "scheduled",
 * stop wording for every other status.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.core.recording.RecordingJob

@Composable
internal fun RowScope.CancelOrStopLabel(recording: RecordingJob) {
    Text(if (recording.status == "scheduled") "Cancelar gravação" else "Parar gravação")
}
