package com.belbenix.multiplayer.ui.login

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.AccountStatus
import com.belbenix.multiplayer.domain.model.PanelConfig

/** Estado da tela de login. */
data class LoginUiState(
    val username: String = "",
    val password: String = "",
    val rememberMe: Boolean = true,
    val passwordVisible: Boolean = false,
    val usernameError: String? = null,
    val passwordError: String? = null,
    val panelConfig: PanelConfig = PanelConfig(),
    val submitState: UiState<AccountInfo> = UiState.Success(AccountInfo("", AccountStatus.UNKNOWN, null, false, 0, 0)),
)
