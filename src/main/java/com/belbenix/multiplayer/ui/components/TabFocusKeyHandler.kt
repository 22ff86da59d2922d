/*
 * Turns Tab key presses into focus moves through a FocusManager, for use as a key-event callback.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class TabFocusKeyHandler(
    private val manager: FocusManager
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown counts, so one press moves focus once; other events return false and keep
        // propagating.
        if (event.type != KeyEventType.KeyDown || event.key != Key.Tab) return false
        val direction = if (event.isShiftPressed) FocusDirection.Previous else FocusDirection.Next
        // Shift+Tab moves to Previous. The result of moveFocus is returned, so a Tab that moves
        // nothing is not consumed.
        return manager.moveFocus(direction)
    }
}
