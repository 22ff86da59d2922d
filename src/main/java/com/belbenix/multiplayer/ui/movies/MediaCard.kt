/*
 * Building blocks of the movie screens: the poster card of the grid, the details layout and the
 * artwork that hides itself behind a lock for parental-restricted titles.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.MultiPlayerApplication
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.data.local.datastore.PlayerSettings
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.components.AppBackButton
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.theme.BackgroundGraphite
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.TextSecondary

/**
 * Poster card with title and subtitle; a click opens the item, the heart toggles the favorite. A
 * restricted item shows a lock instead of its poster.
 */
@Composable
internal fun MediaCard(
    title: String,
    subtitle: String,
    posterUrl: String?,
    isFavorite: Boolean,
    isParentalRestricted: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    progress: Float = 0f,
) {
    // The whole card is one focusable click target with 6dp padding. The heart button inside has
    // its own separate onToggleFavorite click.
    FocusableSurface(onClick = onClick, contentPadding = 6.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Fixes the poster to a 2:3 width-to-height ratio. A card 120dp wide gets a 180dp tall
            // poster whatever size the image is.
            Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f)) {
                // A restricted item gets the lock box in place of the image, so its posterUrl is
                // never loaded.
                Artwork(posterUrl, isParentalRestricted, Modifier.fillMaxSize())
                // Placed after the artwork in the Box, so it draws on top of it, in the top-end
                // corner.
                IconButton(onClick = onToggleFavorite, modifier = Modifier.align(Alignment.TopEnd)) {
                    // Icon, description and tint all follow isFavorite. The filled heart uses the
                    // primary color, and the outline uses BrandWhite. The description names the
                    // action that a tap will perform.
                    Icon(
                        imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = stringResource(if (isFavorite) R.string.action_remove_favorite else R.string.action_add_favorite),
                        tint = if (isFavorite) MaterialTheme.colorScheme.primary else BrandWhite,
                    )
                }
            }
            // Watch progress of a started title, as a bar under the poster.
            if (progress > 0f) LinearProgressIndicator(progress = { progress.coerceAtMost(1f) }, modifier = Modifier.fillMaxWidth())
            // The title sits below the optional progress bar. That bar shows only for progress
            // above 0 and is capped at 1, so 1.3 draws a full bar and 0 or a negative value draws
            // none. The title allows two lines before ellipsis.
            Text(title, color = BrandWhite, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            // The subtitle is cut to one line with an ellipsis.
            Text(subtitle, color = TextSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Whether cards show watch progress ("Marcar conteúdos assistidos"); a grid reads it once for all its cards. */
@Composable
internal fun watchedMarkersShown(): Boolean {
    // Requires the application object to be a MultiPlayerApplication. The as cast throws
    // otherwise.
    val app = LocalContext.current.applicationContext as MultiPlayerApplication
    // Until the settings flow emits, the default PlayerSettings() applies, so the first frame uses
    // its default showWatchedMarkers. Each later emission recomposes the caller.
    val settings by app.container.playerSettingsStore.settings.collectAsState(initial = PlayerSettings())
    return settings.showWatchedMarkers
}

/**
 * Details layout: the media on the left, then back button, title, meta line ("2020 • Drama"),
 * description and the primary action on the right.
 */
@Composable
internal fun MediaDetailsPanel(
    item: Movie,
    metaParts: List<String>,
    description: String,
    primaryActionLabel: String,
    onBack: () -> Unit,
    onPrimaryAction: () -> Unit,
    mediaContent: @Composable (Modifier) -> Unit,
    primaryButtonModifier: Modifier = Modifier,
    secondaryActionLabel: String? = null,
    onSecondaryAction: () -> Unit = {},
) {
    // Outer padding and the gap are both 24dp. The media takes 0.4 and the text column 0.6 of the
    // width left after the gap.
    Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // The weight reaches the media only through this modifier. Content that ignores it loses
        // its 40% slot and full height.
        mediaContent(Modifier.weight(0.4f).fillMaxHeight())
        // Scrolls vertically, so a long description cannot push the buttons out of reach.
        Column(
            modifier = Modifier.weight(0.6f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppBackButton(onClick = onBack)
            Text(item.name, color = BrandWhite, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            // Joins with " • ", so ["2020", "Drama"] becomes "2020 • Drama". An empty list leaves
            // the line out entirely.
            if (metaParts.isNotEmpty()) Text(metaParts.joinToString(" • "), color = TextSecondary)
            Text(description, color = BrandWhite, style = MaterialTheme.typography.bodyLarge)
            // primaryButtonModifier lets the caller attach extra behavior, such as focus handling,
            // to the main button only.
            Button(onClick = onPrimaryAction, modifier = primaryButtonModifier) { Text(primaryActionLabel) }
            // The secondary button appears only when a label is given. Its default action does
            // nothing.
            secondaryActionLabel?.let { OutlinedButton(onClick = onSecondaryAction) { Text(it) } }
        }
    }
}

/** The movie's backdrop (or poster), or a lock while the movie is parental-restricted. */
@Composable
internal fun ProtectedArtwork(movie: Movie, modifier: Modifier) {
    // Prefers the backdrop and falls back to the poster. When both are null, the image gets a null
    // model. The restriction is checked at each recomposition, from a request built of the movie's
    // id, MOVIE type and name.
    Artwork(
        url = movie.backdropUrl ?: movie.posterUrl,
        restricted = AdultContentGuard.isRestricted(PlaybackRequest(movie.id, ContentType.MOVIE, movie.name, null, null)),
        modifier = modifier,
    )
}

/**
 * Shared by the card and the details artwork, so the choice between a lock and an image is made in
 * one place.
 */
@Composable
private fun Artwork(url: String?, restricted: Boolean, modifier: Modifier) {
    if (restricted) {
        // Uses the caller's modifier, so the lock box takes exactly the space the image would.
        Box(modifier.background(BackgroundGraphite), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Lock, contentDescription = "Conteúdo protegido", tint = TextSecondary, modifier = Modifier.size(40.dp))
        }
    } else {
        // Crop fills the bounds and cuts off the edges that don't match the aspect ratio. A null
        // description marks the image as decorative.
        AsyncImage(model = url, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    }
}
