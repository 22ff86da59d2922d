/*
 * Refreshes the whole catalog and reports progress into UI state unless silent, then expires the
 * suggestion cache and reloads matches and home.
 */
package com.belbenix.multiplayer.ui.home

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import kotlinx.coroutines.flow.update

internal suspend fun HomeViewModel.refreshCatalogState(silent: Boolean) {
        if (!silent) _uiState.update { it.copy(refreshState = UiState.Loading) }
        runCatching {
            catalogRepository.refreshAllCatalog { message, _ ->
                if (!silent) _uiState.update { it.copy(refreshState = UiState.Refreshing(Unit), refreshMessage = message) }
            }
        }.onSuccess {
            // Zeroing the timestamp makes the next home load treat the five-minute cache as stale.
            suggestionsUpdatedAt = 0L
            loadMatches()
            loadHome()
            _uiState.update { it.copy(refreshState = UiState.Success(Unit), refreshMessage = "Conteúdo atualizado com sucesso.") }
        }.onFailure { throwable ->
            val appError = throwable.toAppError()
            _uiState.update {
                // A silent refresh that fails still reports success with no message, so background
                // refreshes stay invisible.
                it.copy(
                    refreshState = if (silent) UiState.Success(Unit) else UiState.Error(appError.userMessage),
                    refreshMessage = if (silent) null else appError.userMessage
                )
            }
        }
    }
