package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.FootballMatch
import kotlin.math.abs

// Home stage layout: a looping carousel of cards above the game strip and the nav bar.
@Composable
private fun BobPlayerHomeStage(
    actions: List<BobHomeAction>,
    selectedIndex: Int,
    focusArea: HomeFocusArea,
    isTelevisionLayout: Boolean,
    nextMatch: FootballMatch?,
    noticesState: UiState<List<FootballMatch>>,
    particleOpacity: Float,
    useBobLiquidGlass: Boolean,
    onSelect: (Int) -> Unit,
    onOpenGame: () -> Unit,
    navBar: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    val configuration = LocalConfiguration.current
    val compactCards = configuration.screenWidthDp < 980

    val safeIndex = selectedIndex.coerceIn(0, (actions.size - 1).coerceAtLeast(0))
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(
                    horizontal = if (isTelevisionLayout) 24.dp else 14.dp,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Cuts the centre card's area out of the side cards so they never draw under it.
            fun sideCardClip(clipWidth: Dp, clipHeight: Dp): Modifier =
                Modifier.drawWithContent {
                    val clipWidthPx = clipWidth.toPx()
                    val clipHeightPx = clipHeight.toPx()
                    val left = (size.width - clipWidthPx) / 2
                    val top = (size.height - clipHeightPx) / 2
                    val path = Path()
                    path.addRoundRect(
                        RoundRect(left, top, left + clipWidthPx, top + clipHeightPx, CornerRadius(28.dp.toPx())),
                    )
                    clipPath(path, ClipOp.Difference) {
                        this@drawWithContent.drawContent()
                    }
                }

            val viewportHeightDp = maxHeight
            val viewportWidthDp = maxWidth
            val maxCardHeight = if (isTelevisionLayout) {
                if (compactCards) 220.dp else 268.dp
            } else {
                188.dp
            }
            val cardAspect = if (isTelevisionLayout) 0.78f else 0.82f
            val targetCardHeight = minOf(
                maxCardHeight,
                (viewportHeightDp - 24.dp).coerceAtLeast(80.dp) * cardAspect,
                viewportWidthDp / 3.8f,
            )
            val cardHeight = targetCardHeight
            val cardWidth = targetCardHeight
            val cardStep = minOf(
                if (isTelevisionLayout) {
                    if (compactCards) 156.dp else 182.dp
                } else {
                    120.dp
                },
                cardWidth * 0.7f,
                (viewportWidthDp / 2 - cardWidth * 0.3f) / 3,
            )
            val stageCardHeight = cardHeight / cardAspect
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(sideCardClip(cardWidth, stageCardHeight)),
                contentAlignment = Alignment.TopStart,
            ) {
                actions.forEachIndexed { index, action ->
                    // Wrap the distance so the carousel loops around.
                    val rawDistance = index - safeIndex
                    val distance = if (rawDistance > actions.size / 2) {
                        rawDistance - actions.size
                    } else if (rawDistance < -actions.size / 2) {
                        rawDistance + actions.size
                    } else {
                        rawDistance
                    }

                    if (abs(distance) in 1..3) {
                        val isCurrent = distance == 0
                        val currentFocused = isCurrent && focusArea == HomeFocusArea.Cards
                        val cardOpenAction: () -> Unit = { onSelect(index) }

                        BobCarouselCard(
                            action = action,
                            isCenter = isCurrent,
                            isFocused = currentFocused,
                            dimAlpha = particleOpacity,
                            glass = useBobLiquidGlass,
                            onClick = cardOpenAction,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .offset(x = cardStep * distance)
                                .zIndex(10f - abs(distance))
                                .graphicsLayer {
                                    val scale = when (abs(distance)) {
                                        0 -> 1f
                                        1 -> 0.78f
                                        2 -> 0.66f
                                        else -> 0.58f
                                    }
                                    scaleX = scale
                                    scaleY = scale
                                    alpha = when (abs(distance)) {
                                        0 -> 1f
                                        1 -> 0.62f
                                        2 -> 0.42f
                                        else -> 0.28f
                                    }
                                }
                                .width(cardWidth)
                                .aspectRatio(if (isTelevisionLayout) 0.78f else 0.82f),
                        )
                    }
                }
            }

            actions.getOrNull(safeIndex)?.let { current ->
                val currentFocused = focusArea == HomeFocusArea.Cards
                val currentOpenAction: () -> Unit = { onSelect(safeIndex) }
                BobCarouselCard(
                    action = current,
                    isCenter = true,
                    isFocused = currentFocused,
                    dimAlpha = particleOpacity,
                    glass = useBobLiquidGlass,
                    onClick = currentOpenAction,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .width(cardWidth)
                        .aspectRatio(if (isTelevisionLayout) 0.78f else 0.82f),
                )
            }
        }

        BobPlayerGameStrip(
            nextMatch,
            noticesState,
            focusArea == HomeFocusArea.Game,
            onOpenGame,
        )
        Spacer(Modifier.height(if (LocalConfiguration.current.screenHeightDp < 500) 4.dp else 12.dp))
        navBar()
        Spacer(Modifier.height(if (LocalConfiguration.current.screenHeightDp < 500) 4.dp else 14.dp))
    }
}
