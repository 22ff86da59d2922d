/*
 * Shows a card offering the next episode with a 15-second countdown that advances on its own when
 * it reaches zero, as long as advancing is allowed. A shared finished flag ends the prompt: the
 * countdown, the advance button and the cancel button all set it, and the countdown and the
 * advance button skip advancing once it is set.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun NextEpisodePrompt(
    episodeId: String,
    title: String,
    canAdvance: Boolean,
    onAdvance: () -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on episodeId, so a new episode resets the countdown to 15 and clears finished.
    val seconds = remember(episodeId) { mutableStateOf(15) }
    val finished = remember(episodeId) { mutableStateOf(false) }
    // Lets the running countdown call the latest onAdvance without restarting the effect.
    val advanceState = rememberUpdatedState(onAdvance)

    // Restarts when canAdvance or finished changes, but seconds is kept, so pausing at 9 resumes
    // from 9.
    LaunchedEffect(episodeId, canAdvance, finished.value) {
        if (!canAdvance || finished.value) return@LaunchedEffect
        while (seconds.value > 0) {
            delay(1000)
            seconds.value -= 1
        }
        // Set before advancing, so a later button press does not advance a second time.
        finished.value = true
        advanceState.value()
    }

    Surface(
        modifier = Modifier
            .padding(20.dp)
            .widthIn(max = 420.dp),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Próximo episódio: $title")
            // The finished check makes repeat presses, or presses after the countdown fired, do
            // nothing.
            Button(
                modifier = Modifier.appFocusTarget(),
                onClick = {
                    if (!finished.value) {
                        finished.value = true
                        advanceState.value()
                    }
                }) {
                Text("Ir para o próximo em ${seconds.value} s")
            }
            // Setting finished here also cancels the countdown effect.
            TextButton(
                modifier = Modifier.appFocusTarget(),
                onClick = {
                    finished.value = true
                    onCancel()
                },
            ) { Text("Cancelar") }
        }
    }
}
