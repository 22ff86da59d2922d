/*
 * Backs a settings screen by mirroring persisted player settings into a state flow and writing
 * each user change back to the store. Every toggle or cycle goes through update, which launches
 * the store write. The new values reach uiState only when the store's settings flow emits them to
 * the collector started in init. The aspect cycle also pushes the new mode to the player manager
 * directly. Clearing history or cache sets a status message that stays in state until
 * consumeMessage resets it to null.
 */
package com.belbenix.multiplayer.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.data.local.datastore.PlayerSettings
import com.belbenix.multiplayer.data.local.datastore.PlayerSettingsStore
import com.belbenix.multiplayer.data.repository.CatalogRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val playerSettingsStore: PlayerSettingsStore,
    private val catalogRepository: CatalogRepository,
    private val playerManager: PlayerManager,
) : ViewModel() {

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime; only settings is replaced, so a pending message
            // survives each emission.
            playerSettingsStore.settings.collect { settings ->
                _uiState.value = _uiState.value.copy(settings = settings)
            }
        }
    }

    fun toggleAutoResume() {
        update { it.copy(autoResume = !it.autoResume) }
    }

    fun toggleAutoplayNext() {
        update { it.copy(autoplayNextEpisode = !it.autoplayNextEpisode) }
    }

    fun toggleHardwareAcceleration() {
        update { it.copy(hardwareAcceleration = !it.hardwareAcceleration) }
    }

    fun toggleWatchedMarkers() {
        update { it.copy(showWatchedMarkers = !it.showWatchedMarkers) }
    }

    fun cycleAspectMode() {
        update { current ->
            val nextMode = current.defaultAspect.next()
            // The player receives the new mode at the same moment it is handed back to the store
            // for saving.
            playerManager.setAspectMode(nextMode)
            current.copy(defaultAspect = nextMode)
        }
    }

    fun cycleControlsTimeout() {
        update { current ->
            val next = when (current.controlsTimeoutSec) {
                5 -> 10
                10 -> 15
                else -> 5
            }
            current.copy(controlsTimeoutSec = next)
        }
    }

    fun clearWatchHistory() {
        viewModelScope.launch {
            catalogRepository.clearWatchHistory()
            // Set only after the clear call returns; if it throws, no message appears.
            _uiState.value = _uiState.value.copy(message = "Histórico de reprodução limpo.")
        }
    }

    fun clearCatalogCache() {
        viewModelScope.launch {
            catalogRepository.clearCatalogCache()
            _uiState.value = _uiState.value.copy(message = "Cache do catálogo limpo.")
        }
    }

    fun consumeMessage() {
        _uiState.value = _uiState.value.copy(message = null)
    }

    private fun update(transform: (PlayerSettings) -> PlayerSettings) {
        viewModelScope.launch {
            playerSettingsStore.update(transform)
        }
    }
}
