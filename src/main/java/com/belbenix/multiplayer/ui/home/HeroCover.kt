/*
 * Draws a poster cover that fills its parent. Coil loads the poster image and crops it, a vertical
 * gradient darkens the lower part, and the title sits in the bottom-left corner. The class holds
 * one HomePoster and is called like a composable function through its invoke operator.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

internal class HeroCover(
    private val hero: HomePoster,
) {
    @Composable
    @Suppress("FunctionName")
    operator fun invoke() {
        Box(Modifier.fillMaxSize()) {
            // Uses hero.image and falls back to hero.backdrop when image is null; the title
            // doubles as the accessibility description.
            AsyncImage(
                model = hero.image ?: hero.backdrop,
                contentDescription = hero.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Drawn after the image, so it sits above it. The three stops are evenly spaced, so
            // the top half stays clear and the darkening ramps up only over the bottom half,
            // giving the white title contrast.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Transparent, Color(0xD9070B15)),
                        ),
                    ),
            )
            // Drawn last, so it sits on top of the gradient; long titles stop after two lines with
            // an ellipsis.
            Text(
                text = hero.title,
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(12.dp),
            )
        }
    }
}
