/*
 * Drives the loading screen through one MutableStateFlow, exposed read-only as uiState. State
 * starts with cached branding, and a background config fetch swaps in fresh branding when it
 * succeeds. preloadCatalog fetches the three category lists in parallel while progress steps from
 * 0.05 to 0.3 to 1. Any failure becomes an error state with a user message.
 */
package com.belbenix.multiplayer.ui.loading

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.data.repository.PanelRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoadingViewModel(
    private val catalogRepository: CatalogRepository,
    private val panelRepository: PanelRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(LoadingUiState(branding = panelRepository.getCachedOrEmpty().branding))
    val uiState: StateFlow<LoadingUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // A failed fetch is dropped, so the cached branding set at construction stays in
            // place.
            runCatching { panelRepository.fetchConfig() }
                .onSuccess { config -> _uiState.update { it.copy(branding = config.branding) } }
        }
    }

    fun preloadCatalog() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(message = "Conectando ao servidor...", progress = 0.05f, loadState = UiState.Loading)
            }
            runCatching {
                _uiState.update { it.copy(message = "Preparando categorias…", progress = 0.3f) }
                coroutineScope {
                    // All three requests run at once. If any one throws, coroutineScope cancels
                    // the rest and rethrows, so runCatching sees a single failure.
                    awaitAll(
                        async { catalogRepository.getLiveCategories() },
                        async { catalogRepository.getMovieCategories() },
                        async { catalogRepository.getSeriesCategories() }
                    )
                }
            }.onSuccess {
                _uiState.update {
                    it.copy(message = "Conteúdo pronto!", progress = 1f, loadState = UiState.Success(Unit))
                }
            }.onFailure { error ->
                val msg = error.toAppError().userMessage
                // The same message goes to both the visible text and the Error state, and progress
                // drops back to 0.
                _uiState.update { it.copy(message = msg, progress = 0f, loadState = UiState.Error(msg)) }
            }
        }
    }
}
