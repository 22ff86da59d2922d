/*
 * Keeps the account screen's state in one AccountUiState flow, updated from repository reads and
 * user actions. On creation it loads the profile list once and then keeps collecting account info
 * for as long as the view model lives. Renames and deletions take two steps: a request call stores
 * the pending profile id, then saving or confirming acts on that id and clears it. After each
 * successful change the profile list is read again from the repository instead of being edited in
 * place. Callbacks passed in run only after the repository work they follow.
 */
package com.belbenix.multiplayer.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {
    /**
     * Single source of truth; every mutation goes through update so concurrent coroutine writes
     * are applied atomically.
     */
    private val _uiState = MutableStateFlow(AccountUiState())
    val uiState: StateFlow<AccountUiState> = _uiState.asStateFlow()

    init {
        refresh()
        viewModelScope.launch {
            authRepository.observeAccountInfo().collect { info ->
                _uiState.update { it.copy(account = info) }
            }
        }
    }

    fun refresh() {
        _uiState.update { it.copy(profiles = authRepository.listProfiles()) }
    }

    fun requestDelete(profileId: String) {
        _uiState.update { it.copy(pendingDeleteId = profileId) }
    }

    fun requestRename(profileId: String) {
        // An id not in the loaded list leaves the state unchanged, so no dialog opens.
        val profile = _uiState.value.profiles.firstOrNull { it.id == profileId } ?: return
        _uiState.update {
            it.copy(
                pendingRenameId = profileId,
                profileName = profile.displayName,
                nameError = null
            )
        }
    }

    fun changeProfileName(value: String) {
        _uiState.update {
            it.copy(
                profileName = value,
                nameError = null
            )
        }
    }

    fun cancelRename() {
        // While a save is running, the pending id must stay set so the dialog stays open until the
        // save ends.
        if (_uiState.value.savingName) return
        _uiState.update {
            it.copy(
                pendingRenameId = null,
                nameError = null
            )
        }
    }

    fun saveProfileName() {
        // The name saved is the one in state at call time; later edits during the save are not
        // sent.
        val state = _uiState.value
        val profileId = state.pendingRenameId ?: return
        // This flag keeps a second tap from starting a second rename while the first is still
        // running.
        if (state.savingName) return

        _uiState.update { it.copy(savingName = true, nameError = null) }

        viewModelScope.launch {
            runCatching {
                authRepository.renameProfile(profileId, state.profileName)
            }.onSuccess {
                _uiState.update {
                    it.copy(
                        profiles = authRepository.listProfiles(),
                        pendingRenameId = null,
                        savingName = false
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // On failure the dialog stays open with the error, since pendingRenameId is
                    // left set.
                    it.copy(
                        nameError = error.message ?: "Nao foi possivel salvar o nome.",
                        savingName = false
                    )
                }
            }
        }
    }

    fun cancelDelete() {
        _uiState.update { it.copy(pendingDeleteId = null) }
    }

    fun confirmDelete(onDeletedActive: () -> Unit) {
        // Without a prior requestDelete there is nothing to confirm and the call does nothing.
        val profileId = _uiState.value.pendingDeleteId ?: return
        viewModelScope.launch {
            // Checked before deleting, since the profile list is reloaded afterwards
            val wasActive = _uiState.value.profiles.any { it.id == profileId && it.isActive }
            authRepository.deleteProfile(profileId)
            _uiState.update {
                it.copy(
                    profiles = authRepository.listProfiles(),
                    pendingDeleteId = null
                )
            }
            // The callback lets the caller react when the current profile is gone, after the list
            // is refreshed.
            if (wasActive) {
                onDeletedActive()
            }
        }
    }

    fun selectProfile(profileId: String, onSwitched: () -> Unit) {
        val profile = _uiState.value.profiles.firstOrNull { it.id == profileId } ?: return
        // Choosing the profile that is already active skips the repository and leaves actionState
        // unchanged.
        if (profile.isActive) {
            onSwitched()
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(actionState = UiState.Loading) }
            runCatching { authRepository.switchProfile(profileId) }
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            profiles = authRepository.listProfiles(),
                            actionState = UiState.Success(Unit)
                        )
                    }
                    // Runs only on success; on failure the caller stays put and the error is shown
                    // through actionState.
                    onSwitched()
                }
                .onFailure { error ->
                    _uiState.update { it.copy(actionState = UiState.Error(error.message ?: "Falha ao trocar perfil")) }
                }
        }
    }

    fun prepareNewProfile(onReady: () -> Unit) {
        viewModelScope.launch {
            // onReady waits until the repository has prepared the new login.
            authRepository.startNewProfileLogin()
            onReady()
        }
    }
}
