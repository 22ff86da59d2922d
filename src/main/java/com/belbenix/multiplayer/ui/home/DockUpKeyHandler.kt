/*
 * Consumes every Up-arrow key-down for the dock. It calls zones.body() first and calls
 * zones.header() only when that returns false.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.belbenix.multiplayer.ui.components.AppFocusZones

internal class DockUpKeyHandler(
    private val zones: AppFocusZones
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        var handled = false

        // Key-up events and all other keys fall through with false, so other handlers can still
        // receive them.
        if (
            event.type == KeyEventType.KeyDown &&
            event.key == Key.DirectionUp
        ) {
            handled = true

            if (!zones.body()) {
                zones.header()
            }
        }

        return handled
    }
}
