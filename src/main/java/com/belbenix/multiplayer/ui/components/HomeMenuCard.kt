/*
 * Draws focusable navigation cards for a home screen in Compose. HomeMenuCard and HomeFooterCard
 * each keep their own focus flag, updated from onFocusChanged, and combine it with the caller's
 * highlighted flag to decide whether to draw the active styling. FocusableCard is a thin wrapper
 * around HomeMenuCard with a no-op focus callback and no image. HomeMenuCard can show an image
 * behind its content and switches to a compact layout when little height is available.
 * HomeFooterCard is a smaller card that grows, deepens its shadow and thickens its border when
 * active, and dims its content when disabled.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.ui.theme.BrandWhite

@Composable
fun HomeMenuCard(
    title: String,
    icon: ImageVector,
    highlighted: Boolean,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
    imageUrl: String? = null,
) {
    // Only onFocusChanged writes this flag, so each card tracks its own focus. highlighted lets
    // the caller mark a card active even while focus is elsewhere.
    var isFocused by remember { mutableStateOf(false) }
    val accent = MaterialTheme.colorScheme.primary
    val shape = RoundedCornerShape(20.dp)
    val isActive = isFocused || highlighted

    // clip comes before background and border so both follow the rounded shape. onFocusChanged
    // sits ahead of the focus-capable modifiers so it can see their focus state.
    val cardModifier = modifier
        .clip(shape)
        .background(Color(0xFF152237))
        .border(
            width = if (isActive) 2.dp else 0.dp,
            color = if (isActive) accent else Color.Transparent,
            shape = shape,
        )
        .onFocusChanged {
            isFocused = it.isFocused
            // onFocused fires only when focus is gained, never on loss, so callers hear about each
            // time focus enters the card.
            if (it.isFocused) onFocused()
        }
        .appFocusTarget()
        .clickable(onClick = onClick)

    BoxWithConstraints(modifier = cardModifier, propagateMinConstraints = false) {
        // The layout depends on the incoming height constraint. With a max height of 120dp the
        // card uses 10dp padding, a 28dp icon and bodyMedium text; at 160dp it uses 20dp, 42dp and
        // titleMedium. An unbounded height is never compact.
        val compactCard = maxHeight < 140.dp
        // A null, empty or whitespace-only URL skips both the image and the gradient, leaving the
        // plain background.
        if (!imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Declared after the image so it draws on top of it, placing a gradient between the
            // picture and the icon and title.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0x33000000),
                            Color(0xEF0B1322),
                        ),
                    ),
                ),
            )
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (compactCard) 10.dp else 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Tint is chosen by the icon's simple name.
            val accentColor = when (icon.name.substringAfterLast(".")) {
                "Movie" -> Color(0xFFBEA0FF)
                "Tv" -> Color(0xFFFFC56C)
                "LiveTv" -> Color(0xFF58D6EF)
                else -> Color(0xFF64DFAC)
            }
            // The icon has no content description, so the title text is the only label announced
            // for the card.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(if (compactCard) 28.dp else 42.dp),
                tint = accentColor,
            )
            // No overflow mode is set, so a title longer than two lines is cut off at the second
            // line.
            Text(
                text = title,
                modifier = Modifier.padding(top = 8.dp),
                color = Color.White,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = if (compactCard) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleMedium,
            )
        }
    }
}

@Composable
fun FocusableCard(
    title: String,
    icon: ImageVector,
    highlighted: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // No imageUrl is passed, so these cards always use the plain background.
    HomeMenuCard(
        title = title,
        icon = icon,
        highlighted = highlighted,
        onClick = onClick,
        onFocused = {},
        modifier = modifier,
    )
}

@Composable
fun HomeFooterCard(
    title: String,
    icon: ImageVector,
    highlighted: Boolean,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Passing this source with a null indication removes the click ripple. Press feedback then
    // comes only from the scale, shadow and border changes.
    val interactionSource = remember { MutableInteractionSource() }
    var isFocused by remember { mutableStateOf(false) }
    // Requiring enabled means a disabled card never shows the active styling, even when it is
    // highlighted or focused.
    val active = enabled && (highlighted || isFocused)
    // The radius also serves as the active shadow elevation: 16dp corners and 16dp elevation when
    // active, against 4dp when idle.
    val cornerRadius = 16
    val shape = RoundedCornerShape(cornerRadius.dp)
    // When disabled, the icon and text are drawn at 45% opacity.
    val contentEmphasis = if (enabled) BrandWhite else BrandWhite.copy(alpha = 0.45f)
    // scale runs first, so the shadow, border and content all grow by 4% together. shadow comes
    // before clip so the shadow itself is not clipped. padding comes last, so it insets the
    // content inside the border.
    val cardModifier = modifier
        .scale(if (active) 1.04f else 1f)
        .shadow(
            elevation = if (active) cornerRadius.dp else 4.dp,
            shape = shape,
            ambientColor = MaterialTheme.colorScheme.primary.copy(alpha = if (active) 0.5f else 0.1f),
            spotColor = MaterialTheme.colorScheme.primary.copy(alpha = if (active) 0.65f else 0.15f),
        )
        .clip(shape)
        .background(
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color(0xFF19283C),
                    Color(0xFF112034),
                    Color(0xFF0D1625),
                ),
            ),
        )
        .border(
            width = if (active) 2.5.dp else 1.dp,
            color = if (active) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.18f),
            shape = shape,
        )
        .onFocusChanged {
            isFocused = it.isFocused
            if (it.isFocused) onFocused()
        }
        .appFocusTarget()
        .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick)
        .padding(horizontal = 10.dp, vertical = 6.dp)

    Box(
        modifier = cardModifier,
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon grows from 20dp to 22dp when active, on top of the 1.04 scale of the whole
            // card.
            Icon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(if (active) 22.dp else 20.dp),
                tint = contentEmphasis,
            )
            Text(
                text = title,
                modifier = Modifier.padding(top = 4.dp),
                color = contentEmphasis,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelLarge.copy(
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.6.sp,
                ),
            )
        }
    }
}
