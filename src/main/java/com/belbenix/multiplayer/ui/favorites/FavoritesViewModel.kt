/*
 * Exposes the favorites screen state as a read-only flow. On creation it starts collecting the
 * repository's favorites stream in the view model scope and replaces the whole state on each
 * emission. An empty list becomes Empty, and a non-empty list becomes Success. If the stream
 * fails, the state becomes a fixed error message.
 */
package com.belbenix.multiplayer.ui.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.data.repository.CatalogRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class FavoritesViewModel(
    private val catalogRepository: CatalogRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(FavoritesUiState())
    val uiState: StateFlow<FavoritesUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            catalogRepository.observeFavorites()
                .catch { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // Cancellation was rethrown above, so closing the scope is never shown as an
                    // error. Once this runs, the upstream has ended and no further favorites
                    // arrive.
                    _uiState.value = FavoritesUiState(
                        UiState.Error("Não foi possível carregar seus favoritos. Volte e tente novamente.")
                    )
                }
                .collect { favorites ->
                    _uiState.value = FavoritesUiState(
                        if (favorites.isEmpty()) UiState.Empty else UiState.Success(favorites)
                    )
                }
        }
    }
}
