/*
 * Draws a clickable card that changes its scale, background and border with press, focus and
 * selection state. While composed and focusable, it registers its focus requester for the given
 * area with the ambient `LocalAppFocusZones` registry, and it unregisters on disposal. Each focus
 * gain is reported to that registry and to the optional callback. A click first requests focus
 * when the surface is focusable, then runs the caller's action. The final background decides the
 * content color that the children inherit.
 *
 * The optional styling parameters serve the different callers: `isSelected` and `focusZone` are
 * the older names of `selected` and `area`; `isFocused` marks the surface as focused from an
 * outer focus model; `scaleOnFocus = false` keeps the size while focused; `borderWidth` is the
 * focus outline width (0 turns it off); `color` is the older name of `containerColor`;
 * `focusColor` replaces the background while focused; `elevation` and `focusShadow` are the
 * shadow at rest and while focused; `outlineColor` draws a thin resting outline.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.ui.theme.BackgroundGraphite
import com.belbenix.multiplayer.ui.theme.CardDark
import com.belbenix.multiplayer.ui.theme.readableFocusBackground
import com.belbenix.multiplayer.ui.theme.readableOn

@Composable
fun FocusableSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    area: AppFocusArea = AppFocusArea.Body,
    onFocused: (() -> Unit)? = null,
    focusRequester: FocusRequester? = null,
    focusable: Boolean = true,
    shape: Shape = RoundedCornerShape(16.dp),
    contentPadding: Dp = 10.dp,
    containerColor: Color = Color.Unspecified,
    isSelected: Boolean = selected,
    focusZone: AppFocusArea = area,
    isFocused: Boolean = false,
    scaleOnFocus: Boolean = true,
    borderWidth: Dp = 3.dp,
    color: Color = containerColor,
    focusColor: Color = Color.Unspecified,
    elevation: Dp = 0.dp,
    focusShadow: Dp = elevation,
    outlineColor: Color = Color.Transparent,
    content: @Composable () -> Unit,
) {
    var hasFocus by remember { mutableStateOf(false) }
    val focused = hasFocus || isFocused
    val selected = isSelected
    val area = focusZone
    val containerColor = color
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState().value
    val focusZones = LocalAppFocusZones.current
    val ownedRequester = remember { FocusRequester() }
    // A caller-supplied requester wins. Otherwise the remembered one keeps the same identity
    // across recompositions, so the effect below is not restarted on every pass.
    val activeRequester = focusRequester ?: ownedRequester

    // When any key changes, the old effect's onDispose runs before the new registration. Both
    // branches read the same captured `focusable`, so every register call is paired with one
    // unregister, and nothing is registered when `focusable` is false.
    DisposableEffect(focusZones, activeRequester, area, focusable) {
        if (focusable) focusZones.register(area, activeRequester)
        onDispose {
            if (focusable) focusZones.unregister(area, activeRequester)
        }
    }

    // Press is checked before focus, so a focused surface that is being pressed shrinks to 0.98
    // rather than growing to 1.025.
    val scale by animateFloatAsState(
        targetValue = when {
            pressed -> 0.98f
            focused && scaleOnFocus -> 1.025f
            else -> 1f
        },
        label = "focus",
    )

    val baseColor = if (containerColor != Color.Unspecified) containerColor else CardDark
    // The branch order matters. The press tint (0.65) and the focus tint (0.38) apply only when no
    // `containerColor` was given. An explicit color then beats `selected`, so a focused surface
    // with a red container stays red and shows focus only through its border.
    val focusedBackground = when {
        pressed && containerColor == Color.Unspecified ->
            readableFocusBackground(baseColor, MaterialTheme.colorScheme.primary, 0.65f)
        focused && focusColor != Color.Unspecified -> focusColor
        focused && containerColor == Color.Unspecified ->
            readableFocusBackground(baseColor, MaterialTheme.colorScheme.primary, 0.38f)
        containerColor != Color.Unspecified -> containerColor
        selected -> CardDark.copy(alpha = 0.90f)
        else -> BackgroundGraphite.copy(alpha = 0.55f)
    }
    // Derived from the final background, so the focus border and the children's default color both
    // follow whichever branch was chosen above.
    val contentColor = readableOn(focusedBackground)

    Box(
        modifier = modifier
            .graphicsLayer {
                // Scaling in a graphics layer changes only drawing, not measured size, so
                // neighbouring items do not shift while the card animates.
                scaleX = scale
                scaleY = scale
            }
            .shadow(if (focused) focusShadow else elevation, shape, clip = false)
            .focusRequester(activeRequester)
            .focusProperties { canFocus = focusable }
            .clip(shape)
            .background(focusedBackground)
            .border(
                width = when {
                    // The focus outline (3dp by default) needs both `focused` and `focusable`. A selected
                    // surface without focus gets a thinner 2dp primary-tinted border instead.
                    focused && focusable -> borderWidth
                    selected -> 2.dp
                    outlineColor != Color.Transparent -> 1.dp
                    else -> 0.dp
                },
                color = when {
                    focused && focusable -> contentColor
                    selected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.65f)
                    else -> outlineColor
                },
                shape = shape,
            )
            .onFocusChanged {
                // Local focus state follows both gains and losses, but the registry and
                // `onFocused` are notified only on a gain.
                hasFocus = it.isFocused
                if (it.isFocused) {
                    focusZones.focused(area, activeRequester)
                    onFocused?.invoke()
                }
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    if (focusable) activeRequester.requestFocus()
                    onClick()
                },
            )
            .padding(contentPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // Makes `contentColor` the default for Material text and icons inside, so content stays
        // matched to the background without setting its own colors.
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}
