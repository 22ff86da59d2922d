package com.belbenix.multiplayer.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Keeps awaiting pointer events for as long as the scope is active.
internal val AwaitAllPointerEvents: suspend AwaitPointerEventScope.() -> Unit = {
    while (true) {
        awaitPointerEvent()
    }
}
