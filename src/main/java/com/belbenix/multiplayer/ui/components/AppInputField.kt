/*
 * Provides a text field that stays read-only until the user deliberately starts editing, so that
 * focusing it with a D-pad or keyboard neither edits it nor raises the on-screen keyboard.
 * rememberExplicitInput keeps the focus state, the editing flag and a show-request counter, and
 * returns a modifier plus a readOnly flag. AppInputField feeds these into an OutlinedTextField.
 * Editing starts from a confirm key or from the interaction collector. Losing focus ends it.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.VisualTransformation

@Composable
fun rememberExplicitInput(
    modifier: Modifier,
    interactions: MutableInteractionSource,
    enabled: Boolean = true,
    navigateVertically: Boolean = false,
    allowNewline: Boolean = false
): ExplicitInput {
    val controller = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // True whenever the soft keyboard takes up bottom inset. It is read on each recomposition
    // rather than stored.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    var focused by remember { mutableStateOf(false) }
    val editingState = remember { mutableStateOf(false) }
    var editing by editingState
    val showRequestState = remember { mutableIntStateOf(0) }
    var showRequest by showRequestState
    // Lets the long-running interaction collector read the latest enabled value without
    // restarting.
    val currentEnabled = rememberUpdatedState(enabled)

    // Keyed on the source, so collection restarts only when a different interaction source is
    // passed in.
    LaunchedEffect(interactions) {
        interactions.interactions.collect(
            EditOnPressRelease(currentEnabled, editingState, showRequestState)
        )
    }
    // Runs again on every change of the counter. A counter rather than a boolean means each
    // confirm asks for the keyboard again, even while already editing. The initial value 0 never
    // shows it.
    LaunchedEffect(showRequest) {
        if (showRequest > 0 && editing && enabled) {
            // Waits for the next frame before asking the keyboard controller to show.
            withFrameNanos {}
            controller?.show()
        }
    }

    return ExplicitInput(
        modifier = modifier
            .onFocusChanged {
                focused = it.isFocused
                // Any focus loss returns the field to read-only, so the next visit needs a fresh
                // confirm.
                if (!it.isFocused) editing = false
            }
            .onPreviewKeyEvent { event ->
                if (!enabled || !focused) return@onPreviewKeyEvent false
                when {
                    // Confirm keys start editing; while typing with the IME open, Enter may insert a newline
                    event.key == Key.Enter || event.key == Key.DirectionCenter || event.key == Key.NumPadEnter -> {
                        // With newlines allowed, Enter or NumPadEnter typed while editing with the
                        // keyboard open is passed through to the field as a newline.
                        // DirectionCenter is still consumed.
                        if (allowNewline && editing && imeVisible && event.key != Key.DirectionCenter) {
                            return@onPreviewKeyEvent false
                        }
                        // Only the first key-down counts. Auto-repeats, where repeatCount is 1 or
                        // more, and key-up are still consumed but change nothing.
                        if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0) {
                            editing = true
                            showRequest += 1
                        }
                        true
                    }
                    // Up and down arrows move focus only while the keyboard is hidden. If
                    // moveFocus finds no target, it returns false and the field gets the key.
                    navigateVertically && !imeVisible && event.type == KeyEventType.KeyDown && (event.key == Key.DirectionDown || event.key == Key.DirectionUp) ->
                        focusManager.moveFocus(
                            if (event.key == Key.DirectionDown) FocusDirection.Down else FocusDirection.Up
                        )
                    else -> false
                }
            },
        readOnly = !editing
    )
}

@Composable
fun AppInputField(
    value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
    label: @Composable (() -> Unit)? = null, placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null, trailingIcon: @Composable (() -> Unit)? = null, isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default, singleLine: Boolean = false, minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    shape: Shape = MaterialTheme.shapes.extraSmall,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors()
) {
    // The same source goes to the text field and to the collector, so the collector sees the
    // field's presses.
    val source = remember { MutableInteractionSource() }
    // Single-line fields get arrow navigation and multi-line fields get newlines; exactly one of
    // the two is on.
    val input = rememberExplicitInput(modifier, source, enabled, singleLine, !singleLine)

    // Always disable system keyboard on focus
    val actualKeyboardOptions = keyboardOptions.copy(showKeyboardOnFocus = false)

    // readOnly comes from the editing state, so the field accepts text only after a confirm.
    OutlinedTextField(
        value, onValueChange, input.modifier, enabled, input.readOnly, label = label,
        placeholder = placeholder, leadingIcon = leadingIcon,
        trailingIcon = trailingIcon, isError = isError, visualTransformation = visualTransformation,
        keyboardOptions = actualKeyboardOptions, singleLine = singleLine, maxLines = maxLines, minLines = minLines,
        interactionSource = source, shape = shape, colors = colors
    )
}
