/*
 * Holds the series screen's state as one immutable value: categories, series, watch history,
 * filters and drawer visibility.
 */
package com.belbenix.multiplayer.ui.series

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.domain.model.WatchHistoryItem

/**
 * Every field has a default, so the no-argument constructor gives the starting state: both lists
 * loading, no category selected, empty query, drawer closed.
 */
data class SeriesUiState(
    val categoriesState: UiState<List<Category>> = UiState.Loading,
    val seriesState: UiState<List<SeriesItem>> = UiState.Loading,
    val history: List<WatchHistoryItem> = emptyList(),
    val selectedCategoryId: String? = null,
    val searchQuery: String = "",
    val showCategoriesDrawer: Boolean = false
)
