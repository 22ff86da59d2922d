/*
 * Draws the card at one index of a poster list inside a lazy list item, sized from cardWidth. The
 * artwork is layered over a placeholder icon, then a progress bar appears when there is progress,
 * then the title. The click and progress lambdas are OpenPosterClick and PosterProgress instances,
 * remembered per poster so recomposition reuses them.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.ui.components.FocusableSurface

// Renders one poster card of the shelf: artwork, optional watch progress and title.
class PosterShelfCard(
    private val items: List<HomePoster>,
    private val cardWidth: Dp,
    private val onOpen: (HomePoster) -> Unit,
    private val landscape: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val poster = items[index]
        // Remembering the click keyed on onOpen and poster keeps the same callback object across
        // recompositions until either of them changes.
        FocusableSurface(onClick = remember(onOpen, poster) { OpenPosterClick(onOpen, poster) }, modifier = Modifier.width(cardWidth), elevation = 0.dp) {
            Column {
                // Height follows the orientation: with cardWidth 160.dp a landscape card is 160 ×
                // 0.56 = 89.6.dp tall and a portrait card is 160 × 1.35 = 216.dp tall.
                Box(Modifier.fillMaxWidth().height(cardWidth * if (landscape) 0.56f else 1.35f).background(Color(0xFF172132)), contentAlignment = Alignment.Center) {
                    // The icon is drawn first in the Box, so it stays visible wherever no image
                    // has been drawn over it.
                    Icon(if (landscape) Icons.Filled.LiveTv else Icons.Filled.Movie, contentDescription = null, tint = Color(0xFF50617D))
                    // Landscape artwork is fitted whole; portrait artwork is cropped to fill the
                    // box.
                    AsyncImage(model = poster.image, contentDescription = poster.title, modifier = Modifier.fillMaxSize(), contentScale = if (landscape) ContentScale.Fit else ContentScale.Crop)
                }
                // The bar appears only for progress above zero; its lambda is remembered per
                // poster.
                if (poster.progress > 0f) LinearProgressIndicator(progress = remember(poster) { PosterProgress(poster) }, modifier = Modifier.fillMaxWidth())
                // A fixed 42.dp height with at most two lines and an ellipsis gives every card a
                // title area of the same size.
                Text(poster.title, modifier = Modifier.height(42.dp).padding(7.dp), color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
