package com.belbenix.multiplayer.ui.home

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.ui.theme.BrandWhite

// One carousel card with its backdrop image, focus glow, glass highlight and its title and subtitle.
@Composable
private fun BobCarouselCard(
    action: BobHomeAction,
    selected: Boolean,
    focused: Boolean,
    dimAlpha: Float,
    glass: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(28.dp)
    val themeAccent = MaterialTheme.colorScheme.primary
    val baseColor = Color(0xFF08090D)
    // Tint strength falls as dimAlpha rises. At dimAlpha 0 the accent mix is 0.22, and at dimAlpha
    // 1 it is 0.22 × 0.45 ≈ 0.099.
    val selectedTint = 0.22f * (1f - 0.55f * dimAlpha)
    val accent = lerp(baseColor, themeAccent, selectedTint)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Neon glow only for the focused card.
        if (focused) {
            // The glow is drawn in a sibling Canvas behind the clipped card, so the blur can spill
            // past the rounded edges.
            Canvas(modifier = Modifier.matchParentSize()) {
                // It uses the native canvas because BlurMaskFilter is an android.graphics Paint
                // feature with no Compose DrawScope equivalent.
                val glow = drawContext.canvas.nativeCanvas
                val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // Compose color channels are 0..1 floats and are scaled to 0..255 ints for the
                    // Android ARGB int. Alpha is fixed at 210, not taken from the theme color.
                    color = AndroidColor.argb(
                        210,
                        (themeAccent.red * 255).toInt(),
                        (themeAccent.green * 255).toInt(),
                        (themeAccent.blue * 255).toInt()
                    )
                    style = Paint.Style.STROKE
                    strokeWidth = 7.dp.toPx()
                    maskFilter =
                        BlurMaskFilter(16.dp.toPx(), BlurMaskFilter.Blur.NORMAL)
                }
                // The corner radius matches the 28dp shape, so the glow follows the card outline.
                glow.drawRoundRect(
                    0f,
                    0f,
                    size.width,
                    size.height,
                    28.dp.toPx(),
                    28.dp.toPx(),
                    glowPaint
                )
            }
        }

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .drawWithContent {
                    // Content is drawn first so the glass highlights lie on top of the background,
                    // image and text. This modifier comes before clip(shape), so its drawing is
                    // not clipped.
                    drawContent()
                    if (glass) {
                        // This inset is half-ish of the stroke width (1.5dp for a 2dp stroke,
                        // 0.5dp for 1dp), so the highlight stroke stays inside the clipped card
                        // edge.
                        val o = if (focused) 1.5.dp.toPx() else 0.5.dp.toPx()
                        // The corner radius shrinks by the inset so the inner rounded rect stays
                        // concentric with the 28dp card shape. It is clamped at zero so it never
                        // goes negative.
                        val rr = CornerRadius(
                            (28.dp.toPx() - o).coerceAtLeast(0f)
                        )
                        val offs = Offset(o, o)
                        val sz = Size(
                            size.width - 2 * o, size.height - 2 * o
                        )
                        // Highlight centers sit where the corner arcs meet the 45° diagonal.
                        val inset = o + 0.29289317f * rr.x
                        // There are two highlights: near the top-left corner and the bottom-right
                        // corner. Each is a radial gradient limited to the stroke of the rim.
                        listOf(
                            Offset(inset, inset),
                            Offset(size.width - inset, size.height - inset)
                        ).forEach { center ->
                            drawRoundRect(
                                brush = Brush.radialGradient(
                                    colorStops = arrayOf(
                                        0.00f to Color.White.copy(alpha = .90f),
                                        0.25f to Color.White.copy(alpha = .55f),
                                        0.60f to Color.White.copy(alpha = .12f),
                                        1.00f to Color.Transparent
                                    ),
                                    center = center,
                                    radius = 32.dp.toPx()
                                ),
                                topLeft = offs,
                                size = sz,
                                cornerRadius = rr,
                                style = Stroke(width = if (focused) 2.dp.toPx() else 1.dp.toPx())
                            )
                        }
                    }
                }
                .clip(shape)
                .background(
                    brush = Brush.verticalGradient(
                        colors = if (selected) listOf(
                            accent.copy(alpha = 0.80f),
                            Color(0xFF08090D).copy(alpha = 0.80f)
                        ) else listOf(
                            themeAccent.copy(alpha = 0.28f),
                            themeAccent.copy(alpha = 0.10f),
                            Color(0xFB050506)
                        )
                    )
                )
                .border(
                    width = if (focused) 3.dp else 1.dp,
                    color = if (focused) themeAccent else Color.White.copy(alpha = 0.08f),
                    shape = shape
                )
                .focusProperties { canFocus = false }
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // Prefer the artwork image; the vector icon renders as a fallback.
            if (action.imageUrl.isNotBlank()) {
                // Artwork is drawn at 0.55 alpha over the gradient background, so the accent tint
                // still shows through.
                AsyncImage(
                    model = action.imageUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    alpha = 0.55f
                )
                // Readability scrim, darker as dimAlpha grows.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Color.Black.copy(alpha = 0.25f + dimAlpha * 0.55f)
                        )
                )
            }
            // Subtle dimmer for non-selected cards.
            if (!selected) Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = dimAlpha * 0.55f))
            )

            // Liquid-glass surface: a diagonal specular band plus a rim light.
            if (glass) {
                // Unselected cards get stronger specular alpha (×1.25), so the glass stays visible
                // over their extra dimming.
                val intensity = if (selected) 1f else 1.25f
                // The Canvas is placed after the image and the scrims, so the glass band and rim
                // draw over them, but under the text column.
                Canvas(modifier = Modifier.matchParentSize()) {
                    // Angular specular band sweeping across the card (like light
                    // scanning a curved pane).
                    drawRect(
                        brush = Brush.linearGradient(
                            colorStops = arrayOf(
                                0.00f to Color.White.copy(alpha = 0.16f * intensity),
                                0.18f to Color.White.copy(alpha = 0.035f),
                                0.290f to Color.White.copy(alpha = 0.035f),
                                0.300f to Color.White.copy(alpha = 0.17f * intensity),
                                0.400f to Color.White.copy(alpha = 0.10f * intensity),
                                0.410f to Color.Transparent,
                                0.580f to Color.Transparent,
                                0.590f to Color.White.copy(alpha = 0.10f * intensity),
                                0.720f to Color.White.copy(alpha = 0.30f * intensity),
                                0.860f to Color.White.copy(alpha = 0.035f),
                                1.00f to Color.Transparent
                            ),
                            start = Offset.Zero,
                            end = Offset(size.width, size.height * 0.62f)
                        )
                    )
                    // Edge light: white and accent rim.
                    val o = if (focused) 1.5.dp.toPx() else 0.5.dp.toPx()
                    // This uses the same inset and radius rule as the outer highlight, so both
                    // rims line up.
                    val rr = CornerRadius(
                        (28.dp.toPx() - o).coerceAtLeast(0f)
                    )
                    drawRoundRect(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.65f),
                                themeAccent.copy(alpha = 0.45f),
                                Color.White.copy(alpha = 0.08f),
                                Color.White.copy(alpha = 0.55f)
                            )
                        ),
                        topLeft = Offset(o, o),
                        size = Size(size.width - 2 * o, size.height - 2 * o),
                        cornerRadius = rr,
                        style = Stroke(width = 1.dp.toPx())
                    )
                }
            }

            // maxHeight comes from BoxWithConstraints. Cards under 260dp tall switch to smaller
            // padding, icon and font sizes, whatever the selection state.
            val compact = this.maxHeight < 260.dp
            Column(
                modifier = Modifier.padding(if (compact) 10.dp else 18.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon shows only when there is no artwork URL, which matches the image branch
                // above.
                if (action.imageUrl.isBlank()) {
                    Icon(
                        imageVector = action.icon,
                        contentDescription = action.title,
                        modifier = Modifier.size(
                            if (compact) 42.dp else if (selected) 96.dp
                            else 66.dp
                        ),
                        tint = if (selected) Color.White else
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.76f)
                    )
                    // The spacer belongs with the icon, so text stays centered when the icon is
                    // missing.
                    Spacer(modifier = Modifier.height(if (compact) 10.dp else 28.dp))
                }
                Text(
                    text = action.title,
                    color = BrandWhite,
                    fontSize = if (compact) 16.sp else if (selected) {
                        // Selected cards get the largest title size, but only when not compact.
                        27.sp
                    } else 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // The gap between title and subtitle tightens in compact mode.
                Spacer(modifier = Modifier.height(if (compact) 6.dp else 14.dp))
                Text(
                    text = action.subtitle,
                    color = lerp(themeAccent, Color.White, 0.50f),
                    fontSize = if (compact) 10.sp else if (selected) {
                        // Subtitle sizing follows the same compact/selected/other ladder as the
                        // title.
                        15.sp
                    } else 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
