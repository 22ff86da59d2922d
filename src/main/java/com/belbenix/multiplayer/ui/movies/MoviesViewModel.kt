/*
 * Drives a movie browsing screen by holding one immutable MoviesUiState in a StateFlow and
 * replacing it with copies as categories, movies, search text and the drawer flag change.
 * Construction starts a category load and a watch-history collection. Category selection, search,
 * favorite toggles and a successful category load all funnel into loadMoviesForCategory. That
 * method keeps at most one movie load running, so only the latest request writes moviesState.
 * Every loaded or continue-watching list passes through filterMovies, so the current search query
 * narrows what is shown.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.CatalogIds
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.WatchHistoryItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MoviesViewModel(
    internal val catalogRepository: CatalogRepository,
) : ViewModel() {
    /**
     * Every update reads the current value and writes back a copy, so fields not named in a copy
     * call keep their previous values.
     */
    internal val _uiState = MutableStateFlow(MoviesUiState())
    val uiState: StateFlow<MoviesUiState> = _uiState.asStateFlow()
    /**
     * Holds the latest movie load so a newer request can cancel it before that load overwrites the
     * state.
     */
    private var loadJob: Job? = null

    init {
        loadData()
        // This collection runs in viewModelScope, so it stops only when the ViewModel is cleared.
        viewModelScope.launch {
            catalogRepository.observeWatchHistory(ContentType.MOVIE)
                .collect(MovieWatchHistoryCollector(this@MoviesViewModel))
        }
    }

    /**
     * Marks both sections Loading, fetches categories, then picks the movie load for the resolved
     * category; forceRefresh is passed through to both fetches.
     */
    fun loadData(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                categoriesState = UiState.Loading,
                moviesState = UiState.Loading,
            )
            runCatching { catalogRepository.getMovieCategories(forceRefresh) }
                .onSuccess { categories ->
                    val sidebarCategories = CatalogIds.vodSidebar(categories)
                    val current = _uiState.value.selectedCategoryId
                    // Keeps the previous selection only if it still appears in the sidebar list;
                    // otherwise, and on the first load when nothing is selected, it falls back to
                    // "all".
                    val selected = current?.takeIf { id -> sidebarCategories.any { it.id == id } }
                        ?: "all"
                    _uiState.value = _uiState.value.copy(
                        categoriesState = if (sidebarCategories.isEmpty()) {
                            UiState.Empty
                        } else {
                            UiState.Success(sidebarCategories)
                        },
                        selectedCategoryId = selected,
                    )
                    loadMoviesForCategory(forceRefresh)
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    val error = throwable.toAppError().userMessage
                    _uiState.value = _uiState.value.copy(
                        categoriesState = UiState.Error(error),
                        moviesState = UiState.Error(error),
                    )
                }
        }
    }

    fun selectCategory(categoryId: String) {
        // The guard is notified before the selection changes and the movie load starts.
        AdultContentGuard.enterCategory(ContentType.MOVIE, categoryId)
        _uiState.value = _uiState.value.copy(selectedCategoryId = categoryId)
        loadMoviesForCategory(forceRefresh = false)
    }

    fun onSearchQueryChanged(query: String) {
        // A non-blank query locks the guard and switches the selection to "all", so the search
        // covers the whole catalog; a blank query keeps the current category.
        if (query.isNotBlank()) AdultContentGuard.lock()
        _uiState.value = _uiState.value.copy(
            searchQuery = query,
            selectedCategoryId = if (query.isNotBlank()) "all" else _uiState.value.selectedCategoryId,
        )
        loadMoviesForCategory(forceRefresh = false)
    }

    fun toggleCategoriesDrawer() {
        _uiState.value = _uiState.value.copy(showCategoriesDrawer = !_uiState.value.showCategoriesDrawer)
    }

    fun toggleFavorite(movie: Movie) {
        viewModelScope.launch {
            runCatching { catalogRepository.toggleFavorite(movie.id, ContentType.MOVIE, movie.name, movie.posterUrl) }
                .onSuccess { loadMoviesForCategory(forceRefresh = false) }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    _uiState.value = _uiState.value.copy(moviesState = UiState.Error(throwable.toAppError().userMessage))
                }
        }
    }

    private fun loadMoviesForCategory(forceRefresh: Boolean) {
        // Cancelling first means a burst of calls leaves only the last one running.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Debounce while the user is typing a search query.
            if (_uiState.value.searchQuery.isNotBlank()) delay(250)
            val selectedId = _uiState.value.selectedCategoryId
            if (selectedId.isNullOrBlank()) {
                _uiState.value = _uiState.value.copy(moviesState = UiState.Empty)
                return@launch
            }
            // This id is served from the watch history already in the state instead of from the
            // repository.
            if (selectedId == "continue_watching") {
                showContinueWatching(_uiState.value.continueWatching)
                return@launch
            }

            _uiState.value = _uiState.value.copy(moviesState = UiState.Loading)
            val result = runCatching {
                // The load runs on Dispatchers.Default, and its result is filtered there too
                // before it is published.
                withContext(
                    Dispatchers.Default,
                    LoadCategoryMovies(this@MoviesViewModel, selectedId, forceRefresh),
                )
            }
            result.onSuccess { movies ->
                val filtered = withContext(
                    Dispatchers.Default,
                    FilterLoadedMovies(this@MoviesViewModel, movies),
                )
                _uiState.value = _uiState.value.copy(
                    moviesState = when {
                        filtered.isNotEmpty() -> UiState.Success(filtered)
                        else -> UiState.Empty
                    },
                )
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // A forced refresh reports its failure at once, with no second attempt.
                if (forceRefresh) {
                    _uiState.value = _uiState.value.copy(
                        moviesState = UiState.Error(throwable.toAppError().userMessage),
                    )
                    return@onFailure
                }
                // Without a forced refresh, fall back to a second load before reporting the error.
                val refreshed = runCatching {
                    withContext(
                        Dispatchers.Default,
                        RefreshCategoryMovies(this@MoviesViewModel, selectedId),
                    )
                }.getOrElse { fallbackError ->
                    if (fallbackError is CancellationException) throw fallbackError
                    _uiState.value = _uiState.value.copy(
                        moviesState = UiState.Error(fallbackError.toAppError().userMessage),
                    )
                    // getOrElse is inline, so this returns from the whole launch and skips the
                    // filtering below.
                    return@launch
                }
                val filtered = withContext(
                    Dispatchers.Default,
                    FilterRefreshedMovies(this@MoviesViewModel, refreshed),
                )
                _uiState.value = _uiState.value.copy(
                    moviesState = when {
                        filtered.isNotEmpty() -> UiState.Success(filtered)
                        else -> UiState.Empty
                    },
                )
            }
        }
    }

    /**
     * Builds Movie values positionally from history items, tagging each with the
     * "continue_watching" category and carrying progress and duration in the last two arguments.
     */
    internal fun showContinueWatching(items: List<WatchHistoryItem>) {
        val movies = items.map { item ->
            Movie(
                item.contentId,
                item.title,
                item.imageUrl,
                null,
                "continue_watching",
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                false,
                item.progressMs,
                item.durationMs,
            )
        }
        // The search query applies here too, so the continue-watching list is narrowed the same
        // way as a category list.
        val filtered = filterMovies(movies)
        _uiState.value = _uiState.value.copy(
            moviesState = if (filtered.isEmpty()) UiState.Empty
            else UiState.Success(filtered),
        )
    }

    internal fun filterMovies(movies: List<Movie>): List<Movie> {
        // Trimming makes a query of only spaces count as blank and return the list unchanged. For
        // example, " Star " becomes "star", which matches "Lone Star" because the comparison
        // ignores case.
        val query = _uiState.value.searchQuery.trim()
        if (query.isBlank()) return movies
        return movies.filter { movie ->
            movie.name.contains(query, ignoreCase = true)
        }
    }
}
