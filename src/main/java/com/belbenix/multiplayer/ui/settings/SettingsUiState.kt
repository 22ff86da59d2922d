/*
 * Screen state: current player settings plus an optional status message.
 */
package com.belbenix.multiplayer.ui.settings

import com.belbenix.multiplayer.data.local.datastore.PlayerSettings

data class SettingsUiState(
    val settings: PlayerSettings = PlayerSettings(),
    val message: String? = null,
)
