/*
 * Wraps dialog content in a Box whose modifiers depend on the fullScreen flag. Full-screen mode
 * fills the space on the theme background, keeps focus inside and installs a pointer handler.
 * Windowed mode gives a rounded, bordered frame. Callers run the frame by invoking the instance
 * inside composition.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

internal class DialogBodyFrame(
    private val fullScreen: Boolean,
    private val content: @Composable () -> Unit
) {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke() {
        // The same 24dp shape goes to both clip and border, so the outline follows the clipped
        // corners exactly.
        val shape = RoundedCornerShape(24.dp)
        Box(
            modifier = if (fullScreen) {
                // Exit returns Cancel so focus search stops at this group. The pointerInput key is
                // Unit, so its handler is not restarted on recomposition.
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    // Focus may not leave a full-screen dialog
                    .focusProperties { exit = { FocusRequester.Cancel } }
                    .focusGroup()
                    .pointerInput(Unit) { awaitPointerEventScope(AwaitAllPointerEvents) }
            } else {
                // The windowed frame takes no size of its own, so it wraps its content.
                Modifier
                    .clip(shape)
                    .border(1.dp, Color(0xFF159CB9), shape)
            },
            contentAlignment = Alignment.TopStart
        ) { content() }
    }
}
