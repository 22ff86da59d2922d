/*
 * Cancels a recording by id on the IO dispatcher, then calls onClose in the caller's context.
 */
package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.core.recording.RecordingJob
import com.belbenix.multiplayer.core.recording.RecordingStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cancelRecordingAndClose(
    onClose: () -> Unit,
    store: RecordingStore,
    recording: RecordingJob
) {
    withContext(Dispatchers.IO) { store.cancel(recording.id) }
    // Skipped when cancel throws.
    onClose()
}
