/*
 * Merges each emitted watch-history list into the series UI state held by the view model. Each
 * emission filters the history, copies progress onto the loaded series, and writes both in one
 * state copy. It then updates the continue-watching list when that category is selected.
 */
package com.belbenix.multiplayer.ui.series

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.WatchHistoryItem
import kotlinx.coroutines.flow.FlowCollector

internal class SeriesWatchHistoryCollector(
    private val viewModel: SeriesViewModel
) : FlowCollector<List<WatchHistoryItem>> {
    /**
     * Example of the filter: 5000 ms of progress is dropped, 9000 ms with an unknown duration of 0
     * is kept, and 9000 of 9000 is dropped.
     */
    override suspend fun emit(value: List<WatchHistoryItem>) {
        // Keep entries that are started but not finished, one per series
        val validHistory = value.filter { it.progressMs > 8000L && (it.durationMs <= 0L || it.progressMs < it.durationMs) }
            .distinctBy { it.parentId ?: it.contentId }

        val currentSeriesState = viewModel._uiState.value.seriesState
        var updatedSeriesState = currentSeriesState
        // Loading or error states are stored unchanged.
        if (currentSeriesState is UiState.Success) {
            val patchedSeries = currentSeriesState.data.map { series ->
                val historyItem = value.firstOrNull { it.parentId == series.id }
                if (historyItem != null) {
                    series.copy(watchProgressMs = historyItem.progressMs, watchDurationMs = historyItem.durationMs)
                } else {
                    series
                }
            }
            updatedSeriesState = UiState.Success(patchedSeries)
        }
        viewModel._uiState.value = viewModel._uiState.value.copy(
            seriesState = updatedSeriesState,
            history = validHistory
        )

        if (viewModel._uiState.value.selectedCategoryId == "continue_watching") {
            viewModel.showContinueWatching(validHistory)
        }
    }
}
