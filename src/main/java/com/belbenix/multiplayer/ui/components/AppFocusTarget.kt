/*
 * Compose helpers for D-pad and keyboard focus in dialogs. The appFocusTarget modifier registers
 * an element with the focus-zone registry provided in the current composition and reports when it
 * gains focus. It also draws a white outline while focused. AppDialog and StyledAppAlertDialog
 * each create a fresh registry and provide it to their content. After 160 ms, if no target has
 * reported focus, they fall back to the body. ResumePlaybackDialog builds on StyledAppAlertDialog
 * and auto-focuses its resume button.
 */
package com.belbenix.multiplayer.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.CardDark
import com.belbenix.multiplayer.ui.theme.TextSecondary
import kotlinx.coroutines.delay

/**
 * Uses composed so that each call site keeps its own remembered requester and focus flag. A
 * disabled target stays in the layout but cannot take focus.
 */
fun Modifier.appFocusTarget(
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    autoFocus: Boolean = false
): Modifier = composed {
    // Read from the nearest provider. Inside AppDialog or StyledAppAlertDialog, this is that
    // dialog's own registry.
    val zones = LocalAppFocusZones.current
    val localRequester = remember { FocusRequester() }
    // A caller-supplied requester wins, so the caller can move focus here itself and the registry
    // tracks the same object.
    val requester = focusRequester ?: localRequester
    val focusManager = LocalFocusManager.current
    // Mirrors hasFocus so the draw step knows whether to paint the outline.
    var focused by remember { mutableStateOf(false) }

    // Restarts whenever the zones, requester or enabled change. The value produced at the end of
    // the block is what Compose disposes on restart or removal, so registration is undone before
    // re-registering.
    DisposableEffect(zones, requester, enabled) {
        if (enabled) zones.register(AppFocusArea.Body, requester)
        UnregisterBodyTarget(zones, requester)
    }

    // Takes focus once when first shown, e.g. the main button of a dialog.
    if (autoFocus) {
        // Keyed on the requester, so it does not repeat on recomposition. requestFocus throws if
        // the requester is not yet attached to a node, and runCatching keeps that from breaking
        // composition.
        LaunchedEffect(requester) {
            runCatching { requester.requestFocus() }
        }
    }

    // The key handler is remembered per focus manager rather than recreated on every
    // recomposition.
    this
        .onPreviewKeyEvent(remember(focusManager) { TabFocusKeyHandler(focusManager) })
        .focusRequester(requester)
        .focusProperties {
            canFocus = enabled
        }
        .onFocusChanged { state ->
            focused = state.hasFocus
            // hasFocus is also true when a child holds focus, so a focused inner element still
            // marks this target as the focused body target.
            if (state.hasFocus) {
                zones.focused(AppFocusArea.Body, requester)
            }
        }
        .drawWithContent {
            drawContent()
            // Drawn after the content, so the outline sits on top.
            if (focused) {
                drawRoundRect(
                    color = Color.White,
                    cornerRadius = CornerRadius(10.dp.toPx()),
                    style = Stroke(width = 3.dp.toPx())
                )
            }
        }
}

/**
 * Shows content either inline as a full-screen layer or in a platform Dialog window. In both cases
 * the content gets its own focus registry.
 */
@Composable
fun AppDialog(
    onDismiss: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    fullScreen: Boolean = false,
    content: @Composable () -> Unit
) {
    // Shared by both branches, so the registry setup and focus fallback are identical.
    val dialogContent: @Composable () -> Unit = {
        val zones = remember { AppFocusZones() }

        // Falls back to the body when nothing has taken focus shortly after showing.
        LaunchedEffect(Unit) {
            // The delay gives autoFocus targets time to request focus first, so the fallback only
            // acts when none did.
            delay(160)
            if (!zones.hasFocusedTarget()) {
                zones.body()
            }
        }

        CompositionLocalProvider(LocalAppFocusZones provides zones) {
            // DialogBodyFrame returns a composable, which is invoked right away.
            DialogBodyFrame(fullScreen, content)()
        }
    }

    if (fullScreen) {
        // With no Dialog window in this branch, back presses are caught here. Only
        // dismissOnBackPress is honoured; the other DialogProperties are unused.
        BackHandler {
            if (properties.dismissOnBackPress) onDismiss()
        }
        dialogContent()
    } else {
        Dialog(
            onDismissRequest = onDismiss,
            properties = properties
        ) {
            dialogContent()
        }
    }
}

/**
 * Material alert dialog in the app's dark style. Its buttons get a focus registry of their own, so
 * D-pad focus lands on a button shortly after showing instead of staying behind the dialog.
 */
@Composable
fun StyledAppAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    containerColor: Color = CardDark,
    titleContentColor: Color = BrandWhite,
    textContentColor: Color = TextSecondary,
    shape: Shape = RoundedCornerShape(16.dp)
) {
    // Same 160 ms body fallback as AppDialog, scoped to this alert's buttons.
    val zones = remember { AppFocusZones() }
    LaunchedEffect(Unit) {
        delay(160)
        if (!zones.hasFocusedTarget()) {
            zones.body()
        }
    }
    CompositionLocalProvider(LocalAppFocusZones provides zones) {
        AlertDialog(
            onDismissRequest = onDismissRequest,
            confirmButton = confirmButton,
            modifier = modifier,
            dismissButton = dismissButton,
            title = title,
            text = text,
            shape = shape,
            containerColor = containerColor,
            titleContentColor = titleContentColor,
            textContentColor = textContentColor,
            // A platform-width window is measured at two widths per pass, which re-lays out a text field without end.
            properties = DialogProperties(usePlatformDefaultWidth = false)
        )
    }
}

/**
 * Asks whether a movie or episode with a saved position resumes there or starts over.
 * `onPlay(true)` resumes from [resumePositionMs], `onPlay(false)` plays from the start.
 */
@Composable
fun ResumePlaybackDialog(
    title: String,
    resumePositionMs: Long,
    onDismiss: () -> Unit,
    onPlay: (resume: Boolean) -> Unit
) {
    // Partial seconds are truncated. For example, 3725000 ms gives 3725 s and shows "1:02:05",
    // while 125000 ms shows "02:05".
    val seconds = resumePositionMs / 1000
    val position = if (seconds >= 3600) {
        "%d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)
    } else {
        "%02d:%02d".format(seconds / 60, seconds % 60)
    }
    // The resume button auto-focuses, so the 160 ms fallback normally finds a focused target
    // already.
    StyledAppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onPlay(true) }, modifier = Modifier.appFocusTarget(autoFocus = true)) {
                Text("Continuar de $position")
            }
        },
        dismissButton = {
            TextButton(onClick = { onPlay(false) }, modifier = Modifier.appFocusTarget()) {
                Text("Do início")
            }
        },
        title = { Text(title) },
        text = { Text("Deseja continuar de onde parou?") }
    )
}
