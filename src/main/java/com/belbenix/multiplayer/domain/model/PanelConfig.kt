/*
 * Gathers the panel's settings in one immutable value; since every field has a default,
 * PanelConfig() builds a complete empty configuration.
 */
package com.belbenix.multiplayer.domain.model

data class PanelConfig(
    val panelUrl: String = "",
    val appBlocked: Boolean = false,
    val appBlockMessage: String = "",
    val dns: List<PanelDns> = emptyList(),
    val branding: PanelBranding = PanelBranding(),
    val support: PanelSupport = PanelSupport(),
    val gamesApiUrl: String = "",
    val brazilianGamesEnabled: Boolean = true,
    val globalMessage: String = ""
)
