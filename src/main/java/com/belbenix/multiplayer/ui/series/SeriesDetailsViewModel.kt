/*
 * Loads one series with its seasons by the constructor's id and publishes them through a single
 * read-only StateFlow. Loading starts on construction and can be rerun. Toggling a favorite writes
 * through the repository; toggling a season shows or hides its episodes.
 */
package com.belbenix.multiplayer.ui.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.SeriesItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SeriesDetailsViewModel(
    private val catalogRepository: CatalogRepository,
    private val seriesId: String,
) : ViewModel() {
    private val _uiState = MutableStateFlow(SeriesDetailsUiState())
    val uiState: StateFlow<SeriesDetailsUiState> = _uiState.asStateFlow()

    init {
        loadDetails()
    }

    fun loadDetails() {
        viewModelScope.launch {
            _uiState.update { it.copy(detailsState = UiState.Loading) }
            runCatching { catalogRepository.getSeriesDetails(seriesId) }
                .onSuccess { (series, seasons) ->
                    _uiState.update {
                        it.copy(
                            detailsState = if (series.name.isBlank()) UiState.Empty else UiState.Success(series),
                            seasons = seasons,
                        )
                    }
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    _uiState.update { it.copy(detailsState = UiState.Error(e.toAppError().userMessage)) }
                }
        }
    }

    fun toggleFavorite(series: SeriesItem) {
        viewModelScope.launch {
            runCatching { catalogRepository.toggleFavorite(series.id, ContentType.SERIES, series.name, series.posterUrl) }
                .onSuccess { next -> _uiState.update { it.copy(detailsState = UiState.Success(series.copy(isFavorite = next))) } }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    _uiState.update { it.copy(detailsState = UiState.Error(e.toAppError().userMessage)) }
                }
        }
    }

    /** Expands a collapsed season and collapses an expanded one. */
    fun toggleSeason(seasonNumber: Int) {
        _uiState.update {
            val expanded = it.expandedSeasons
            it.copy(expandedSeasons = if (seasonNumber in expanded) expanded - seasonNumber else expanded + seasonNumber)
        }
    }
}
