/*
 * Holds the movie details screen's state as one load result.
 */
package com.belbenix.multiplayer.ui.movies

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Movie

data class MovieDetailsUiState(
    val detailsState: UiState<Movie> = UiState.Loading,
)
