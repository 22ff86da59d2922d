/*
 * Tracks focusable targets for each screen area and steers keyboard or D-pad focus across a
 * subtree. AppFocusZones keeps each area's registered FocusRequesters in registration order, plus
 * the one that last reported focus. AppFocusRoot creates one zones object per key, provides it to
 * its content and sets an initial focus after a short pause. When arrow or Tab movement cannot go
 * further, it jumps to another area. Descendants must register their targets and call focused for
 * the remembered target to take effect.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import kotlinx.coroutines.delay

class AppFocusZones {
    val dock = FocusRequester()
    /**
     * Every enum entry gets its own linked set, so getValue always finds a key, duplicates are
     * ignored and iteration keeps registration order.
     */
    private val targets = AppFocusArea.entries.associateWith { linkedSetOf<FocusRequester>() }
    private val last = mutableMapOf<AppFocusArea, FocusRequester>()

    fun register(area: AppFocusArea, target: FocusRequester) {
        targets.getValue(area) += target
    }

    fun unregister(area: AppFocusArea, target: FocusRequester) {
        targets.getValue(area) -= target
        // The identity check forgets the memory only when that exact requester leaves, so request
        // never retries a removed target.
        if (last[area] === target) last.remove(area)
    }

    fun focused(area: AppFocusArea, target: FocusRequester) {
        last[area] = target
    }

    // Tries the last focused target of the area first, then the others in registration order
    fun request(area: AppFocusArea): Boolean {
        val registered = targets.getValue(area)
        // A remembered target that is no longer registered is dropped here.
        val remembered = last[area]?.takeIf(registered::contains)
        // With A and B registered and B last focused, the list is B, A, B, and distinct makes it
        // B, A. any stops at the first call that does not throw.
        return listOfNotNull(remembered).plus(registered.toList()).distinct()
            .any { runCatching { it.requestFocus(); true }.getOrDefault(false) }
    }

    /**
     * True once any area has reported focus, which the initial focus step treats as focus already
     * claimed.
     */
    fun hasFocusedTarget(): Boolean = last.isNotEmpty()

    fun body(): Boolean = request(AppFocusArea.Body)

    fun header(): Boolean = request(AppFocusArea.Header)

    fun menu(): Boolean = request(AppFocusArea.Dock)
}

val LocalAppFocusZones: ProvidableCompositionLocal<AppFocusZones> = staticCompositionLocalOf { AppFocusZones() }

@Composable
fun AppFocusRoot(
    enabled: Boolean,
    hasHeader: Boolean,
    key: String? = "",
    content: @Composable () -> Unit
) {
    // A new key discards all registrations and remembered targets.
    val zones = remember(key) { AppFocusZones() }
    val focusManager = LocalFocusManager.current

    LaunchedEffect(key, enabled) {
        if (!enabled) return@LaunchedEffect
        // The pause gives content time to register and claim focus first; a change of key or
        // enabled restarts the effect.
        delay(240)
        // Nothing claimed focus on its own: try body, then header, then menu.
        if (!zones.hasFocusedTarget() && !zones.body() && !zones.header()) {
            zones.menu()
        }
    }

    // Descendants read this instance, not the default zones created by LocalAppFocusZones.
    CompositionLocalProvider(LocalAppFocusZones provides zones) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onKeyEvent { event ->
                    if (!enabled || event.type != KeyEventType.KeyDown) return@onKeyEvent false

                    // Returning false for other keys leaves them to other handlers.
                    val direction = when (event.key) {
                        Key.DirectionDown -> FocusDirection.Down
                        Key.DirectionUp -> FocusDirection.Up
                        Key.DirectionLeft -> FocusDirection.Left
                        Key.DirectionRight -> FocusDirection.Right
                        Key.Tab -> if (event.isShiftPressed) FocusDirection.Previous else FocusDirection.Next
                        else -> return@onKeyEvent false
                    }

                    val moved = focusManager.moveFocus(direction)
                    if (moved) return@onKeyEvent true

                    // Focus could not move further: jump to another zone instead.
                    when (direction) {
                        // Up at the edge reaches the header only when hasHeader is true; otherwise
                        // it falls to the dock.
                        FocusDirection.Up -> (hasHeader && zones.header()) || zones.menu()
                        FocusDirection.Down, FocusDirection.Next -> zones.menu()
                        // Shift+Tab at the edge tries the header, then the body. Left and Right
                        // never jump.
                        FocusDirection.Previous -> zones.header() || zones.body()
                        else -> false
                    }
                }
        ) {
            content()
        }
    }
}
