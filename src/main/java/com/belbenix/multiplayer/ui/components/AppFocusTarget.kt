package com.belbenix.multiplayer.ui.components

import androidx.activity.compose.BackHandler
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

fun Modifier.appFocusTarget(
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null
): Modifier = composed {
    val zones = LocalAppFocusZones.current
    val localRequester = remember { FocusRequester() }
    val requester = focusRequester ?: localRequester
    val focusManager = LocalFocusManager.current
    var focused by remember { mutableStateOf(false) }

    DisposableEffect(zones, requester, enabled) {
        if (enabled) zones.register(AppFocusArea.Body, requester)
        AppFocusTargetAppFocusTargetInvokeLambdaLambdaInlinedOnDisposeClosure1x6x5x1(zones, requester)
    }

    this
        .onPreviewKeyEvent(remember(focusManager) { AppFocusTargetAppFocusTargetClosure1x2x1(focusManager) })
        .focusRequester(requester)
        .focusProperties {
            canFocus = enabled
        }
        .onFocusChanged { state ->
            focused = state.hasFocus
            if (state.hasFocus) {
                zones.focused(AppFocusArea.Body, requester)
            }
        }
        .drawWithContent {
            drawContent()
            if (focused) {
                drawRoundRect(
                    color = Color.White,
                    cornerRadius = CornerRadius(10.dp.toPx()),
                    style = Stroke(width = 3.dp.toPx())
                )
            }
        }
}

@Composable
fun AppDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    fullScreen: Boolean = false,
    content: @Composable () -> Unit
) {
    val dialogContent: @Composable () -> Unit = {
        val zones = remember { AppFocusZones() }

        // Falls back to the body when nothing has taken focus shortly after showing.
        LaunchedEffect(Unit) {
            delay(160)
            if (!zones.hasFocusedTarget()) {
                zones.body()
            }
        }

        CompositionLocalProvider(LocalAppFocusZones provides zones) {
            AppFocusTargetAppDialogBodyClosure1x2(fullScreen, content)
        }
    }

    if (fullScreen) {
        BackHandler {
            if (properties.dismissOnBackPress) onDismissRequest()
        }
        dialogContent()
    } else {
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = properties
        ) {
            dialogContent()
        }
    }
}
