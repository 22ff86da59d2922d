/*
 * Holds the favorites screen state, which starts as Loading until the view model publishes a
 * result.
 */
package com.belbenix.multiplayer.ui.favorites

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.FavoriteItem

data class FavoritesUiState(
    val favoritesState: UiState<List<FavoriteItem>> = UiState.Loading
)
