/*
 * Starts or schedules a recording of one EPG program. It loads the stored credentials, resolves
 * the channel's recording source and adds a store entry, then either schedules that entry or
 * starts the recording service. Failures become a message in status instead of closing, and busy
 * is cleared in every case.
 */
package com.belbenix.multiplayer.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.recording.RecordingService
import com.belbenix.multiplayer.core.recording.RecordingStore
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recordProgramWithCredentials(
    container: AppContainer,
    channel: LiveChannel,
    onClose: () -> Unit,
    program: EpgProgram,
    store: RecordingStore,
    context: Context,
    status: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val credentials = container.authRepository.getStoredCredentials()
            ?: error("Atualize seu acesso.")
        val url = container.playerManager.recordingSourceFor(channel, credentials)
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            // Clamps an already started program to now, so only the remaining part is recorded.
            val start = maxOf(now, program.startTimeMs)
            // Remaining length rounded up to whole minutes
            val duration = ((program.endTimeMs - start + 59_999) / 60_000).toInt()
            // Example: 90,001 ms left gives 2 minutes, while an ended program gives zero or less
            // and fails here.
            require(duration in 1..180) { "A gravação deve ter entre 1 e 180 minutos." }
            val recordingTitle = if (AdultContentGuard.isAdultLabel(channel.name)) {
                "[18+] ${program.title}"
            } else {
                program.title
            }
            val job = store.add(recordingTitle, url, start, duration, channel.id, program.startTimeMs)
            try {
                // Rechecks the clock, so a start that passed during setup records at once.
                if (program.startTimeMs > System.currentTimeMillis()) {
                    store.schedule(job)
                } else {
                    RecordingService.start(context, job.id)
                }
            } catch (error: Exception) {
                // Marks the stored job as errored before rethrowing to the outer catch.
                store.update(job.id, "error", "Não foi possível iniciar ou agendar.")
                throw error
            }
        }
        onClose()
    } catch (error: Exception) {
        status.value = error.message ?: "Não foi possível gravar."
    } finally {
        busy.value = false
    }
}
