/*
 * Holds the series details screen's state: the loaded series, its seasons and the seasons whose
 * episodes are shown.
 */
package com.belbenix.multiplayer.ui.series

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Season
import com.belbenix.multiplayer.domain.model.SeriesItem

data class SeriesDetailsUiState(
    val detailsState: UiState<SeriesItem> = UiState.Loading,
    val seasons: List<Season> = emptyList(),
    val expandedSeasons: Set<Int> = emptySet(),
)
