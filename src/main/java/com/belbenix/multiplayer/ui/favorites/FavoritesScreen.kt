/*
 * Lists the user's favorites (channels, movies, series and episodes) with their kind; a click
 * hands the item to the caller, which opens it. Loading, empty and error states come from
 * StateContent.
 */
package com.belbenix.multiplayer.ui.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.FavoriteItem
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.components.AppBackButton
import com.belbenix.multiplayer.ui.components.AppScreenBackground
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.StateContent
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.TextSecondary

@Composable
fun FavoritesScreen(
    viewModel: FavoritesViewModel,
    onFavoriteClick: (FavoriteItem) -> Unit,
    onBack: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    AppScreenBackground {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AppBackButton(onClick = onBack)
                Text("FAVORITOS", style = MaterialTheme.typography.titleMedium, color = BrandWhite)
            }
            StateContent(uiState.favoritesState, modifier = Modifier.weight(1f)) { favorites ->
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(favorites, key = { "${it.contentType}:${it.contentId}" }) { item ->
                        FocusableSurface(onClick = { onFavoriteClick(item) }, modifier = Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Restricted items keep their artwork hidden.
                                if (!AdultContentGuard.isRestricted(PlaybackRequest(item.contentId, item.contentType, item.title, null, null))) {
                                    AsyncImage(
                                        model = item.imageUrl,
                                        contentDescription = null,
                                        modifier = Modifier.size(56.dp),
                                        contentScale = ContentScale.Crop
                                    )
                                }
                                Column {
                                    Text(item.title, color = BrandWhite, style = MaterialTheme.typography.titleMedium)
                                    Text(kindLabel(item.contentType), color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun kindLabel(type: ContentType): String = when (type) {
    ContentType.LIVE -> "Canal"
    ContentType.MOVIE -> "Filme"
    ContentType.SERIES -> "Série"
    ContentType.EPISODE -> "Episódio"
}
