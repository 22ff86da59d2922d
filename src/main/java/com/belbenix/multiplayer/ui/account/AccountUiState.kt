/*
 * State for the account screen: profiles, account info, the current action's outcome, the profile
 * pending deletion or rename, and the rename field's text, error and saving flag.
 */
package com.belbenix.multiplayer.ui.account

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.UserProfile

/**
 * With every default, this is the starting state, where nothing is loaded or pending.
 */
data class AccountUiState(
    val profiles: List<UserProfile> = emptyList(),
    val account: AccountInfo? = null,
    val actionState: UiState<Unit> = UiState.Empty,
    val pendingDeleteId: String? = null,
    val pendingRenameId: String? = null,
    val profileName: String = "",
    val nameError: String? = null,
    val savingName: Boolean = false,
)
