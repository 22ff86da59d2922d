/*
 * Compose screens for browsing movies and for showing a single movie's details. MoviesScreen
 * collects the list view model's state and lays out a header, a category sidebar, a search field
 * and a poster grid. Category picks, search text, favorite toggles and retries all go back to
 * MoviesViewModel, which emits the new state. MovieDetailsScreen reloads on every resume and
 * renders the loaded movie through StateContent into MediaDetailsPanel. On TV builds it moves
 * focus to the watch button once loading succeeds.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import com.belbenix.multiplayer.BuildConfig
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.components.AppBackButton
import com.belbenix.multiplayer.ui.components.AppScreenBackground
import com.belbenix.multiplayer.ui.components.AppSearchField
import com.belbenix.multiplayer.ui.components.CatalogCategoryPanel
import com.belbenix.multiplayer.ui.components.StateContent
import com.belbenix.multiplayer.ui.theme.BackgroundBlack
import com.belbenix.multiplayer.ui.theme.BrandWhite

@Composable
fun MoviesScreen(
    viewModel: MoviesViewModel,
    isLandscape: Boolean,
    onBack: () -> Unit,
    onMovieClick: (String) -> Unit,
    onToggleCategories: () -> Unit = viewModel::toggleCategoriesDrawer
) {
    // collectAsState recomposes the whole screen on each emission, so every child below reads from
    // this one snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val configuration = LocalConfiguration.current
    // Short screens get the compact browser layout
    val compactBrowser = configuration.screenHeightDp < 500

    // The effect is keyed on both the selected id and the category list state, so it runs again
    // when categories reload even if the id stays the same; a null id does nothing.
    LaunchedEffect(uiState.selectedCategoryId, uiState.categoriesState) {
        uiState.selectedCategoryId?.let { AdultContentGuard.enterCategory(ContentType.MOVIE, it) }
    }

    AppScreenBackground {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AppBackButton(onClick = onBack)
                Text("FILMES", style = MaterialTheme.typography.titleMedium, color = BrandWhite)
            }

            // weight(1f) gives this row all the height left under the header row.
            Row(Modifier.weight(1f).fillMaxWidth()) {
                // Sidebar width is chosen in order: a short screen wins over orientation, so a
                // 480dp-tall landscape screen gets 144dp, not 220dp; a taller landscape screen
                // gets 220dp and portrait gets 132dp.
                CategorySidebar(
                    state = uiState.categoriesState,
                    selectedCategoryId = uiState.selectedCategoryId,
                    onSelect = viewModel::selectCategory,
                    onRetry = { viewModel.loadData(forceRefresh = true) },
                    modifier = Modifier
                        .width(if (compactBrowser) 144.dp else if (isLandscape) 220.dp else 132.dp)
                        .fillMaxHeight()
                )
                // This column takes all the width beside the fixed-width sidebar.
                Column(Modifier.weight(1f)) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AppSearchField(
                            query = uiState.searchQuery,
                            onQueryChange = viewModel::onSearchQueryChanged,
                            placeholder = stringResource(R.string.action_search),
                            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                            compact = compactBrowser
                        )
                    }
                    // The grid's weight fills the height left below the search row.
                    MoviesGrid(
                        state = uiState.moviesState,
                        onMovieClick = onMovieClick,
                        onToggleFavorite = viewModel::toggleFavorite,
                        onRetry = { viewModel.loadData(forceRefresh = true) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

@Composable
fun MovieDetailsScreen(
    viewModel: MovieDetailsViewModel,
    onWatch: (Movie) -> Unit,
    onBack: () -> Unit
) {
    // Runs on every ON_RESUME, including the first one and each return to this screen, so details
    // are fetched again each time.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.loadDetails()
    }
    val uiState by viewModel.uiState.collectAsState()
    val watchFocusRequester = remember { FocusRequester() }
    // The effect is keyed on detailsState, so focus is requested only after a change to Success.
    // On non-TV builds the requester is never attached, so requestFocus would throw; runCatching
    // discards that failure.
    LaunchedEffect(uiState.detailsState) {
        if (uiState.detailsState is UiState.Success) runCatching { watchFocusRequester.requestFocus() }
    }
    // The content block runs only for Success; loading and error states come from StateContent,
    // with loadDetails as the retry.
    StateContent(uiState.detailsState, onRetry = viewModel::loadDetails) { movie ->
        AppScreenBackground {
            Row(Modifier.fillMaxSize().background(BackgroundBlack)) {
                // Blank parts are dropped, so year "2020" with a blank genre gives ["2020"], and
                // both blank gives an empty list.
                MediaDetailsPanel(
                    item = movie,
                    metaParts = listOfNotNull(movie.year?.takeIf { it.isNotBlank() }, movie.genre?.takeIf { it.isNotBlank() }),
                    description = movie.plot.orEmpty().ifBlank { "Detalhes do filme disponíveis no player IPTV." },
                    primaryActionLabel = "ASSISTIR",
                    onBack = onBack,
                    onPrimaryAction = { onWatch(movie) },
                    mediaContent = { modifier ->
                        ProtectedArtwork(movie = movie, modifier = modifier.fillMaxSize())
                    },
                    primaryButtonModifier = Modifier.then(
                        if (BuildConfig.IS_TV_BUILD) Modifier.focusRequester(watchFocusRequester) else Modifier
                    ),
                    secondaryActionLabel = stringResource(if (movie.isFavorite) R.string.action_remove_favorite else R.string.action_add_favorite),
                    onSecondaryAction = { viewModel.toggleFavorite(movie) }
                )
            }
        }
    }
}

@Composable
private fun MoviesGrid(
    state: UiState<List<Movie>>,
    onMovieClick: (String) -> Unit,
    onToggleFavorite: (Movie) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    val markers = watchedMarkersShown()
    // Adaptive columns fit as many cells of at least 128dp as possible: with 384dp available,
    // three columns plus two 10dp gaps would need 404dp, so two columns are shown.
    StateContent(state, onRetry = onRetry, modifier = modifier) { movies ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 128.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize().padding(8.dp)
        ) {
            // Keying by id keeps each card's state when the list changes; Compose requires these
            // ids to be unique within the list.
            items(movies, key = { it.id }) { movie ->
                MediaCard(
                    title = movie.name,
                    subtitle = movie.genre.orEmpty().ifBlank { "STREAMING" },
                    posterUrl = movie.posterUrl,
                    isFavorite = movie.isFavorite,
                    isParentalRestricted = AdultContentGuard.isRestricted(PlaybackRequest(movie.id, ContentType.MOVIE, movie.name, null, null)),
                    onClick = { onMovieClick(movie.id) },
                    onToggleFavorite = { onToggleFavorite(movie) },
                    progress = if (markers) watchProgress(movie.watchProgressMs, movie.watchDurationMs) else 0f
                )
            }
        }
    }
}

/**
 * The sidebar passes every argument unchanged to CatalogCategoryPanel, which handles the list's
 * loading, error and retry states.
 */
@Composable
private fun CategorySidebar(
    state: UiState<List<Category>>,
    selectedCategoryId: String?,
    onSelect: (String) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    CatalogCategoryPanel(
        categoriesState = state,
        selectedCategoryId = selectedCategoryId,
        onCategorySelected = onSelect,
        onRetry = onRetry,
        modifier = modifier
    )
}

/** Share of a title already watched, 0 when nothing or an unknown length was watched. */
internal fun watchProgress(progressMs: Long, durationMs: Long): Float =
    if (progressMs > 0L && durationMs > 0L) progressMs.toFloat() / durationMs else 0f
