/*
 * Drives the login screen through one StateFlow of LoginUiState that the screen observes. On
 * creation, a single coroutine first restores the stored username and then fetches the panel
 * config, falling back to the cached copy if that fails. Field edits update the state and clear
 * the matching error. Login checks the current fields with validateCredentials before it launches
 * the repository call, which moves submitState through Loading to Success or Error.
 */
package com.belbenix.multiplayer.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.AuthRepository
import com.belbenix.multiplayer.data.repository.PanelRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** ViewModel de autenticação com validação e carregamento da configuração do painel. */
class LoginViewModel(
    private val authRepository: AuthRepository,
    private val panelRepository: PanelRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    // Set by the first username edit (or the "add account" clear), so the stored username
    // restored below never overwrites it.
    private var usernameEdited = false

    /**
     * Credentials are read before the config fetch in the same coroutine, so the username can
     * appear before the panel config does.
     */
    init {
        viewModelScope.launch {
            authRepository.getStoredCredentials()?.let { stored ->
                if (!usernameEdited) _uiState.update { it.copy(username = stored.first) }
            }

            // forceRefresh asks for a fresh config; any thrown exception, not only a network one,
            // falls back to getCachedOrEmpty.
            runCatching { panelRepository.fetchConfig(forceRefresh = true) }
                .onSuccess { config -> _uiState.update { current -> current.copy(panelConfig = config) } }
                .onFailure {
                    _uiState.update { current ->
                        current.copy(panelConfig = panelRepository.getCachedOrEmpty())
                    }
                }
        }
    }

    /**
     * Setting the flag inside update does no harm if the lambda is retried, since it only ever
     * becomes true.
     */
    fun onUsernameChanged(value: String) = _uiState.update { current ->
        usernameEdited = true
        current.copy(username = value, usernameError = null)
    }

    fun onPasswordChanged(value: String) = _uiState.update { current ->
        current.copy(password = value, passwordError = null)
    }

    fun onRememberMeChanged(value: Boolean) = _uiState.update { current ->
        current.copy(rememberMe = value)
    }

    fun togglePasswordVisibility() = _uiState.update { current ->
        current.copy(passwordVisible = !current.passwordVisible)
    }

    fun login(onSuccess: () -> Unit) {
        val current = _uiState.value
        val (usernameError, passwordError) = validateCredentials(current.username, current.password)
        // A blank field stops the request here, so no Loading state is shown, and both errors are
        // written together.
        if (usernameError != null || passwordError != null) {
            _uiState.value = current.copy(usernameError = usernameError, passwordError = passwordError)
            return
        }

        viewModelScope.launch {
            // The Loading, Success and Error states are all copies of the snapshot taken when
            // login was called.
            _uiState.value = current.copy(submitState = UiState.Loading)
            runCatching {
                authRepository.login(
                    username = current.username,
                    password = current.password,
                    rememberMe = current.rememberMe,
                )
            }.onSuccess { info ->
                _uiState.value = current.copy(submitState = UiState.Success(info))
                // Runs after submitState is already Success, so the state holds the account info
                // by the time the callback runs.
                onSuccess()
            }.onFailure { failure ->
                _uiState.value = current.copy(submitState = UiState.Error(failure.toAppError().userMessage))
            }
        }
    }

    companion object {
        /**
         * isBlank treats whitespace-only input as empty: ("  ", "abc") gives ("Informe o
         * usuário.", null).
         */
        fun validateCredentials(username: String, password: String): Pair<String?, String?> {
            val usernameError = when {
                username.isBlank() -> "Informe o usuário."
                else -> null
            }
            val passwordError = when {
                password.isBlank() -> "Informe a senha."
                else -> null
            }
            return usernameError to passwordError
        }
    }
}
