/*
 * Drives the series catalog screen by holding one SeriesUiState in a state flow that every action
 * replaces through copy. Category loading feeds series loading: loadData fetches categories,
 * settles the selected category and then calls loadSeriesForCategory, which category selection,
 * search and favorite toggles also call. Only one series load runs at a time because each call
 * cancels the previous job, and an active search query adds a short debounce. The
 * continue_watching category is built from the history held in the state, not fetched from the
 * repository.
 */
package com.belbenix.multiplayer.ui.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.CatalogIds
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.SeriesItem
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

class SeriesViewModel(
    internal val catalogRepository: CatalogRepository
) : ViewModel() {
    internal val _uiState = MutableStateFlow(SeriesUiState())
    val uiState: StateFlow<SeriesUiState> = _uiState.asStateFlow()
    /**
     * Holds the latest series load so that a new request can cancel it; the coroutine launched by
     * loadData is not tracked here.
     */
    private var loadJob: Job? = null

    init {
        loadData()
        // Collection runs in viewModelScope, so it stops only when the view model is cleared.
        viewModelScope.launch {
            catalogRepository.observeWatchHistory(ContentType.EPISODE).collect(SeriesWatchHistoryCollector(this@SeriesViewModel))
        }
    }

    fun loadData(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(categoriesState = UiState.Loading, seriesState = UiState.Loading)
            runCatching { catalogRepository.getSeriesCategories(forceRefresh) }
                .onSuccess { categories ->
                    val sidebarCategories = CatalogIds.vodSidebar(categories)
                    // Keeps the previous selection only if it is still among the fetched sidebar
                    // categories; on first load, or if that category is gone, the selection falls
                    // back to "all".
                    val selected = _uiState.value.selectedCategoryId?.takeIf { selectedId -> sidebarCategories.any { it.id == selectedId } } ?: "all"
                    _uiState.value = _uiState.value.copy(
                        categoriesState = if (sidebarCategories.isEmpty()) UiState.Empty else UiState.Success(sidebarCategories),
                        selectedCategoryId = selected
                    )
                    // Series load only after categories succeed, so a category failure puts both
                    // sections into the error state.
                    loadSeriesForCategory(forceRefresh)
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    _uiState.value = _uiState.value.copy(categoriesState = UiState.Error(throwable.toAppError().userMessage), seriesState = UiState.Error(throwable.toAppError().userMessage))
                }
        }
    }

    fun selectCategory(categoryId: String) {
        // The guard is told about the category before the selection changes and the list reloads.
        AdultContentGuard.enterCategory(ContentType.SERIES, categoryId)
        _uiState.value = _uiState.value.copy(selectedCategoryId = categoryId)
        loadSeriesForCategory(false)
    }

    fun onSearchQueryChanged(query: String) {
        if (query.isNotBlank()) AdultContentGuard.lock()
        // A non-blank query widens the search to "all" and locks the guard; clearing the query
        // keeps whichever category was selected.
        _uiState.value = _uiState.value.copy(searchQuery = query, selectedCategoryId = if (query.isNotBlank()) "all" else _uiState.value.selectedCategoryId)
        loadSeriesForCategory(false)
    }

    fun toggleCategoriesDrawer() {
        _uiState.value = _uiState.value.copy(showCategoriesDrawer = !_uiState.value.showCategoriesDrawer)
    }

    fun toggleFavorite(series: SeriesItem) {
        viewModelScope.launch {
            // On success the current category is reloaded without a forced refresh; on failure
            // only the series section shows the error.
            runCatching { catalogRepository.toggleFavorite(series.id, ContentType.SERIES, series.name, series.posterUrl) }
                .onSuccess { loadSeriesForCategory(false) }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    _uiState.value = _uiState.value.copy(seriesState = UiState.Error(throwable.toAppError().userMessage))
                }
        }
    }

    private fun loadSeriesForCategory(forceRefresh: Boolean) {
        // Cancelling first means only the latest request can write seriesState, and rethrowing
        // CancellationException below keeps a cancelled load from showing an error.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Debounce while a search query is active
            if (_uiState.value.searchQuery.isNotBlank()) delay(250)
            // Read after the delay, so the category reflects any change made while waiting.
            val categoryId = _uiState.value.selectedCategoryId
            if (categoryId.isNullOrBlank()) {
                _uiState.value = _uiState.value.copy(seriesState = UiState.Empty)
                return@launch
            }
            // This category is served from the history already in the state, without a repository
            // call.
            if (categoryId == "continue_watching") {
                showContinueWatching(_uiState.value.history)
                return@launch
            }
            _uiState.value = _uiState.value.copy(seriesState = UiState.Loading)
            runCatching {
                withContext(Dispatchers.Default, LoadCategorySeries(this@SeriesViewModel, categoryId, forceRefresh))
            }.onSuccess { rawSeries ->
                val series = withContext(Dispatchers.Default, FilterLoadedSeries(this@SeriesViewModel, rawSeries))
                _uiState.value = _uiState.value.copy(seriesState = if (series.isEmpty()) UiState.Empty else UiState.Success(series))
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // A forced refresh reports its failure at once; a normal load gets one more
                // attempt through RefreshCategorySeries before an error is shown.
                if (forceRefresh) {
                    _uiState.value = _uiState.value.copy(seriesState = UiState.Error(throwable.toAppError().userMessage))
                    return@onFailure
                }
                // Without a forced refresh, retry through the fallback loader
                runCatching {
                    withContext(Dispatchers.Default, RefreshCategorySeries(this@SeriesViewModel, categoryId))
                }.onSuccess { rawSeries ->
                    val series = withContext(Dispatchers.Default, FilterRefreshedSeries(this@SeriesViewModel, rawSeries))
                    _uiState.value = _uiState.value.copy(seriesState = if (series.isEmpty()) UiState.Empty else UiState.Success(series))
                }.onFailure { refreshThrowable ->
                    if (refreshThrowable is CancellationException) throw refreshThrowable
                    _uiState.value = _uiState.value.copy(seriesState = UiState.Error(refreshThrowable.toAppError().userMessage))
                }
            }
        }
    }

    internal fun showContinueWatching(history: List<WatchHistoryItem>) {
        val series = history.map {
            // Each entry is keyed by its parentId when present, else by its own contentId, and
            // keeps its progress and duration.
            SeriesItem(it.parentId ?: it.contentId, it.title, it.imageUrl, null, "continue_watching", null, null, null, null, null, null, false, it.progressMs, it.durationMs)
        }
        val filteredSeries = filterSeries(series)
        _uiState.value = _uiState.value.copy(seriesState = if (filteredSeries.isEmpty()) UiState.Empty else UiState.Success(filteredSeries))
    }

    internal fun filterSeries(series: List<SeriesItem>): List<SeriesItem> {
        val query = _uiState.value.searchQuery.trim()
        // Trimmed, case-insensitive substring match on the name: the query " lost " matches "Lost
        // Girl", while a query of only spaces returns the list unchanged.
        return if (query.isBlank()) series else series.filter { it.name.contains(query, ignoreCase = true) }
    }
}
