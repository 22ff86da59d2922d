/*
 * Runs the home loading jobs under a supervisor scope, and raises the loading flag only when
 * cached lists cannot be reused.
 */
package com.belbenix.multiplayer.ui.home

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.supervisorScope

internal suspend fun HomeViewModel.loadHomeState(force: Boolean) {
        // Cached suggestions are reused for five minutes while both lists are filled.
        val cacheValid = !force && System.currentTimeMillis() - suggestionsUpdatedAt < 300_000L &&
            _uiState.value.movies.isNotEmpty() && _uiState.value.series.isNotEmpty()
        _uiState.update { it.copy(homeLoading = !cacheValid, homeError = "") }
        try {
            supervisorScope {
                loadHomeJobs(cacheValid, force)
            }
        } finally {
            // This runs even on failure or cancellation, so a thrown error cannot leave the
            // loading flag set.
            _uiState.update { it.copy(homeLoading = false) }
        }
    }
